package com.galvaren.core.models;

/**
 * Something of an order that is uploaded to the print API, such as a photo or a generated image.
 */
public interface Uploadable {
    boolean isUploaded();

    void setUploaded(boolean uploaded);
}
