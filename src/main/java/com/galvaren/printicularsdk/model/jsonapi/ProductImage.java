/*
 * Model that Moshi fills from a ProductImage resource with an image URL, a thumbnail URL and the
 * image's metadata, all read through IProductImage.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductImage" resource.
 */
@JsonApi(type = "ProductImage")
public class ProductImage extends Resource implements IProductImage, Serializable {
    @Json(name = "url")
    private String url;
    @Json(name = "thumbnailUrl")
    private String thumbnailUrl;
    @Json(name = "metaData")
    private ProductImageMetaData metaData;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Exposes the field whose JSON key is metaData under the interface's name
     * getProductImageMetaData.
     */
    @Override
    public ProductImageMetaData getProductImageMetaData() {
        return metaData;
    }
}
