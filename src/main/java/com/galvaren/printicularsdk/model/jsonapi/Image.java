/*
 * Model that Moshi fills from an Image resource's attributes: a checksum and external URL that are
 * only read, plus a sort order callers may also set.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Image" resource: an uploaded image of an order.
 */
@JsonApi(type = "Image")
public class Image extends Resource implements Serializable {
    @Json(name = "checksum")
    private String checksum;
    @Json(name = "externalUrl")
    private String externalUrl;
    /**
     * Boxed, so an image without a sort order gives null.
     */
    @Json(name = "sortOrder")
    private Integer sortOrder;

    public String getChecksum() {
        return checksum;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
