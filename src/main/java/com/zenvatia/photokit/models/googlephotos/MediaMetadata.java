/*
 * Nested metadata of a media item: creationTime stays the API's string, width and height read 0
 * when absent, and the JSON key photo fills the field that getPhotoInfo returns.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * Size, time and photo details of a Library API media item.
 */
public class MediaMetadata {
    private String creationTime;
    private int width;
    private int height;
    private PhotoInfo photo;

    public String getCreationTime() {
        return creationTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PhotoInfo getPhotoInfo() {
        return photo;
    }
}
