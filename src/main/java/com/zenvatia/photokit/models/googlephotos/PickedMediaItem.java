/*
 * One entry of a picked-items page: the item id, its creation time as the API's string, and the
 * file with its URL and size.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * An item picked in a Picker session.
 */
public class PickedMediaItem {
    private String id;
    private String createTime;
    private MediaFile mediaFile;

    public String getId() {
        return id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }
}
