/*
 * Moshi reads the JSON key mediaItems into pickedMediaItems; nextPageToken is passed back to
 * getMediaList for the following page, and an absent token ends the paging.
 */
package com.zenvatia.photokit.models.googlephotos;

import com.squareup.moshi.Json;

import java.util.List;

/**
 * One page of the items picked in a session.
 */
public class PickerMediaItemListResult {
    @Json(name = "mediaItems")
    private List<PickedMediaItem> pickedMediaItems;
    private String nextPageToken;

    public List<PickedMediaItem> getPickedMediaItems() {
        return pickedMediaItems;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
