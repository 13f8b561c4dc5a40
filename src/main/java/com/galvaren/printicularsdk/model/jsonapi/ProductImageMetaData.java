/*
 * Moshi model of a product image's metadata that keeps only the mobile part and its thumbnail
 * flag.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Metadata of a product image.
 */
public class ProductImageMetaData implements Serializable {
    @Json(name = "mobile")
    private Mobile mobileMetaData;

    public Mobile getMobileMetaData() {
        return mobileMetaData;
    }

    /**
     * Where the app shows the image.
     */
    public static class Mobile implements Serializable {
        @Json(name = "thumbnail")
        private Boolean thumbnail;

        /**
         * Boxed, so null when the key is absent; unboxing that straight into a boolean throws.
         */
        public Boolean isThumbnail() {
            return thumbnail;
        }
    }
}
