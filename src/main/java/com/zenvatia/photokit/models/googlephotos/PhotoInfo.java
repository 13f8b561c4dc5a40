/*
 * Wraps the print metadata alone; getPrintMetadata returns null when the answer carries none.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * Photo details of a media item; print metadata comes only with the partner API.
 */
public class PhotoInfo {
    private PrintMetadata printMetadata;

    public PrintMetadata getPrintMetadata() {
        return printMetadata;
    }
}
