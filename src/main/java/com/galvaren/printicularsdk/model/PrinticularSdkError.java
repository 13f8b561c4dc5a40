/*
 * Exception that PrinticularSDK builds for every failed call, keeping the status as text next to
 * the message and the underlying throwable as its cause.
 */
package com.galvaren.printicularsdk.model;

/**
 * A failed SDK call: the HTTP status code (null when no response came) and a message.
 */
public class PrinticularSdkError extends Exception {
    private final String code;
    private final String msg;

    public PrinticularSdkError(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
