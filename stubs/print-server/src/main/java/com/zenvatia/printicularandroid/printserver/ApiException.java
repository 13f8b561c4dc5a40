/*
 * A stand-in for the print API server, for local runs and tests.
 * A request the server refuses; it is answered as a JSON:API error document with this status.
 */
package com.zenvatia.printicularandroid.printserver;

final class ApiException extends RuntimeException {

    final int status;
    final String title;

    ApiException(int status, String title, String detail) {
        super(detail);
        this.status = status;
        this.title = title;
    }
}
