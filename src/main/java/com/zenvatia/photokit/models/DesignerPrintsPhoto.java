/*
 * Extends Photo with the template URL, fixed at construction, and a list of related photos that
 * starts empty and is handed out directly, so callers fill it in place.
 */
package com.zenvatia.photokit.models;

import android.net.Uri;

import com.zenvatia.photokit.SourceTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo made from a designer's template (wall art). The template's own URL is kept so the
 * uploaded image can be matched to it.
 */
public class DesignerPrintsPhoto extends Photo {
    private final String originalTemplateUrl;
    /**
     * Equality stays by id alone, inherited from Photo; neither this list nor the template URL
     * takes part.
     */
    private final List<Photo> relatedPhotos = new ArrayList<>();

    public DesignerPrintsPhoto(String id, Uri uri, Uri thumbnailUri, SourceTypeEnum sourceTypeEnum, String originalTemplateUrl) {
        super(id, uri, thumbnailUri, sourceTypeEnum);
        this.originalTemplateUrl = originalTemplateUrl;
    }

    public String getOriginalTemplateUrl() {
        return originalTemplateUrl;
    }

    /**
     * The user's photos the design is made with.
     */
    public List<Photo> getRelatedPhotos() {
        return relatedPhotos;
    }
}
