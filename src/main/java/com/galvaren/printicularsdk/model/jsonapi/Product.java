/*
 * Gives a V2Product the older size accessors, each delegating to a V2Product method.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import moe.banana.jsonapi2.JsonApi;

/**
 * The older form of a product: a V2Product with its size accessors. The print API's products are
 * read as this class, so they serve both forms.
 */
@JsonApi(type = "Product")
public class Product extends V2Product {

    /**
     * Null when the product has no pixel width.
     */
    public Integer getPixelWidthWithWraps() {
        // Checks the raw field first, so a product without a pixel width returns null instead of
        // calling getPixelWidth.
        return mPixelWidth != null ? getPixelWidth(true) : null;
    }

    /**
     * Null when the product has no pixel height.
     */
    public Integer getPixelHeightWithWraps() {
        return mPixelHeight != null ? getPixelHeight(true) : null;
    }

    /**
     * Returns the same value as getDisplayWidth.
     */
    public Double getWidth() {
        return getDisplayWidth();
    }

    public Double getHeight() {
        return getDisplayHeight();
    }
}
