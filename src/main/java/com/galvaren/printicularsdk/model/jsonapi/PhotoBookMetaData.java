/*
 * Moshi model of a photo book's metadata that keeps only the cover's size.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Photo book settings in a product's metadata: the size of the cover.
 */
public class PhotoBookMetaData implements Serializable {
    @Json(name = "cover")
    private Cover cover;

    public Cover getCover() {
        return cover;
    }

    /**
     * Read from the nested cover object; width and height are boxed, so either is null when the
     * payload omits it.
     */
    public static class Cover implements Serializable {
        @Json(name = "width")
        private Double width;
        @Json(name = "height")
        private Double height;

        public Double getWidth() {
            return width;
        }

        public Double getHeight() {
            return height;
        }
    }
}
