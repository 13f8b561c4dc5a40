/*
 * One media item as the Library API's getPhoto returns it, read by Moshi from same-named keys: id,
 * description, a fresh baseUrl, MIME type and the nested size, time and photo details.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * A Library API media item.
 */
public class MediaItem {
    private String id;
    private String description;
    private String baseUrl;
    private String mimeType;
    private MediaMetadata mediaMetadata;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }
}
