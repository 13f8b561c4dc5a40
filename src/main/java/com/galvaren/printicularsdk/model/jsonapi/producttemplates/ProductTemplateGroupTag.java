/*
 * Maps a group tag resource: Moshi fills name and displayName from the attributes, and the getters
 * return them as read, null where a key is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductTemplateGroupTag" resource: a tag templates can be filtered by.
 */
@JsonApi(type = "ProductTemplateGroupTag")
public class ProductTemplateGroupTag extends Resource implements Serializable {
    @Json(name = "name")
    private String name;
    @Json(name = "displayName")
    private String displayName;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
