/*
 * Read-only view of an album: id, name, thumbnail URI and an optional photo count.
 */
package com.zenvatia.photokit.models;

import android.net.Uri;

/**
 * An album of a photo source.
 */
public interface Album {
    String getId();

    String getName();

    Uri getThumbnailUri();

    /**
     * Number of photos, or null when the source does not tell.
     */
    Integer getPhotosCount();
}
