/*
 * Maps a product list image: the URL is a top-level attribute, while the mobile display flags sit
 * one level deeper under metaData.mobile, which the nested MetaData class mirrors so
 * getMobileMetaData can lift them out.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductListImage" resource: an image of a product list (tab icon, thumbnail).
 */
@JsonApi(type = "ProductListImage")
public class V2ProductListImage extends Resource implements Serializable {
    @Json(name = "url")
    private String url;
    @Json(name = "metaData")
    private MetaData metaData;

    public String getUrl() {
        return url;
    }

    /**
     * Null when the payload has no mobile metadata.
     */
    public V2ProductListImageMobileMetaData getMobileMetaData() {
        return metaData != null ? metaData.mobile : null;
    }

    /**
     * Static because Moshi cannot build a non-static inner class, and Serializable so the image's
     * serialized form can include it.
     */
    static class MetaData implements Serializable {
        @Json(name = "mobile")
        V2ProductListImageMobileMetaData mobile;
    }
}
