/*
 * Moshi maps the four snake_case JSON keys to these fields; all stay strings, the timestamp too,
 * and a missing key leaves its field null.
 */
package com.zenvatia.photokit.models.instagram;

import com.squareup.moshi.Json;

/**
 * One Instagram media item: an image, a video or a carousel.
 */
public class InstagramImage {
    @Json(name = "id")
    private String id;
    @Json(name = "media_type")
    private String mediaType;
    @Json(name = "media_url")
    private String mediaUrl;
    @Json(name = "timestamp")
    private String timestamp;

    public String getId() {
        return id;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
