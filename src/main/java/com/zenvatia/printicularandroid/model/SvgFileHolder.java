/*
 * Adds nothing to PrimaryImage; it only passes photo, checksum and sort order to that constructor.
 */
package com.zenvatia.printicularandroid.model;

import com.zenvatia.photokit.models.Photo;

/**
 * An SVG file that places a photo in a crop or a template.
 */
public class SvgFileHolder extends PrimaryImage {
    public SvgFileHolder(Photo photo, String checksum, int sortOrder) {
        super(photo, checksum, sortOrder);
    }
}
