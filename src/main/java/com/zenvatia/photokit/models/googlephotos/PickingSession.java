/*
 * A session as createSession and pollSession return it; its id goes into later pollSession and
 * getMediaList calls.
 */
package com.zenvatia.photokit.models.googlephotos;

/**
 * A Google Photos Picker session: where the user picks, and whether the picking is done.
 */
public class PickingSession {
    private String id;
    private String pickerUri;
    private boolean mediaItemsSet;

    public String getId() {
        return id;
    }

    public String getPickerUri() {
        return pickerUri;
    }

    public boolean getMediaItemsSet() {
        return mediaItemsSet;
    }
}
