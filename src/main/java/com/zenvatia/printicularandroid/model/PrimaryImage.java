/*
 * Base of the generated images. It holds the source photo, checksum and sort position, fixed at
 * construction, and an uploaded flag that Uploadable reads and sets.
 */
package com.zenvatia.printicularandroid.model;

import com.galvaren.core.models.Uploadable;
import com.zenvatia.photokit.models.Photo;

import java.io.Serializable;

/**
 * An image generated for a line item from one of its photos (see FilterImage, SvgFileHolder). Once
 * uploaded it is printed in place of that photo.
 */
public abstract class PrimaryImage implements Uploadable, Serializable {
    private final Photo photo;
    private final String checksum;
    private final int sortOrder;
    /**
     * False until setUploaded is called.
     */
    private boolean uploaded;

    /**
     * Protected, so only subclasses such as FilterImage build one.
     */
    protected PrimaryImage(Photo photo, String checksum, int sortOrder) {
        this.photo = photo;
        this.checksum = checksum;
        this.sortOrder = sortOrder;
    }

    /**
     * The photo the image was made from.
     */
    public Photo getPhoto() {
        return photo;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * The position given at construction; nothing here orders images by it.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean isUploaded() {
        return uploaded;
    }

    @Override
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
