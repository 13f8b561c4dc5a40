package com.zenvatia.photokit.models;

import android.net.Uri;

import com.zenvatia.photokit.SourceTypeEnum;

/**
 * A photo made from a designer's template (wall art). The template's own URL is kept so the
 * uploaded image can be matched to it.
 */
public class DesignerPrintsPhoto extends Photo {
    private final String originalTemplateUrl;

    public DesignerPrintsPhoto(String id, Uri uri, Uri thumbnailUri, SourceTypeEnum sourceTypeEnum, String originalTemplateUrl) {
        super(id, uri, thumbnailUri, sourceTypeEnum);
        this.originalTemplateUrl = originalTemplateUrl;
    }

    public String getOriginalTemplateUrl() {
        return originalTemplateUrl;
    }
}
