/*
 * Tracks whether an order item has reached the print API yet; items from a photo source can also
 * report that source and its id, both of which default to null.
 */
package com.galvaren.core.models;

import com.zenvatia.photokit.SourceTypeEnum;

/**
 * Something of an order that is uploaded to the print API, such as a photo or a generated image.
 */
public interface Uploadable {
    boolean isUploaded();

    void setUploaded(boolean uploaded);

    /**
     * Id of the photo source's item; null for what no photo source made.
     */
    default String getId() {
        return null;
    }

    /**
     * The photo source it came from; null for what no photo source made.
     */
    default SourceTypeEnum getSourceType() {
        return null;
    }
}
