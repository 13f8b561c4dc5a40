/*
 * Pixel width and height of a picked file; each reads 0 when the JSON leaves it out.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * Pixel size of a picked file.
 */
public class MediaFileMetaData {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
