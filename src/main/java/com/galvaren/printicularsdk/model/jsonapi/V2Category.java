/*
 * Read-only model that Moshi fills from a Category resource with a name, a name for display and a
 * sort order, all exposed through ICategory.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Category" resource.
 */
@JsonApi(type = "Category")
public class V2Category extends Resource implements ICategory, Serializable {
    @Json(name = "name")
    private String name;
    @Json(name = "displayName")
    private String displayName;
    /**
     * Boxed, so a category without a sort order gives null.
     */
    @Json(name = "sortOrder")
    private Integer sortOrder;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Integer getSortOrder() {
        return sortOrder;
    }
}
