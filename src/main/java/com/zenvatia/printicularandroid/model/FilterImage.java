/*
 * Adds nothing to PrimaryImage; its type alone tells it apart from other generated images.
 */
package com.zenvatia.printicularandroid.model;

import com.zenvatia.photokit.models.Photo;

/**
 * A photo with an image filter applied.
 */
public class FilterImage extends PrimaryImage {
    public FilterImage(Photo photo, String checksum, int sortOrder) {
        super(photo, checksum, sortOrder);
    }
}
