/*
 * Moshi fills these private fields by name from a picked item's file object: URL, MIME type, file
 * name and pixel size.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * The file of a picked item; its base URL needs size options and the access token appended.
 */
public class MediaFile {
    private String baseUrl;
    private String mimeType;
    private String filename;
    /**
     * Null when the response has no metadata object, so check it before reading width or height.
     */
    private MediaFileMetaData mediaFileMetadata;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilename() {
        return filename;
    }

    public MediaFileMetaData getMediaFileMetadata() {
        return mediaFileMetadata;
    }
}
