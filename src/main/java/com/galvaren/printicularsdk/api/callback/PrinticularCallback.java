/*
 * Receives the outcome of each PrinticularSDK request, either the decoded result or a
 * PrinticularSdkError.
 */
package com.galvaren.printicularsdk.api.callback;

import com.galvaren.printicularsdk.model.PrinticularSdkError;

/**
 * Result of an SDK call, delivered on the main thread.
 */
public interface PrinticularCallback<T> {
    void onSuccess(T result);

    void onFailure(PrinticularSdkError printicularSdkError);
}
