/*
 * A stand-in for the print API server, for local runs and tests.
 * A file the server answers with instead of a JSON:API document: its bytes and media type.
 */
package com.zenvatia.printicularandroid.printserver;

final class Asset {

    final byte[] bytes;
    final String contentType;

    Asset(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.contentType = contentType;
    }
}
