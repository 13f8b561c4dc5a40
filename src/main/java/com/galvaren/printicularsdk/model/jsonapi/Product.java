package com.galvaren.printicularsdk.model.jsonapi;

/**
 * The older form of a product: a V2Product with its size accessors.
 */
public class Product extends V2Product {

    /**
     * Null when the product has no pixel width.
     */
    public Integer getPixelWidthWithWraps() {
        return mPixelWidth != null ? getPixelWidth(true) : null;
    }

    /**
     * Null when the product has no pixel height.
     */
    public Integer getPixelHeightWithWraps() {
        return mPixelHeight != null ? getPixelHeight(true) : null;
    }

    public Double getWidth() {
        return getDisplayWidth();
    }

    public Double getHeight() {
        return getDisplayHeight();
    }
}
