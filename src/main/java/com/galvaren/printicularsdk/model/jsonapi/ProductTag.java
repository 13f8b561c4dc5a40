/*
 * Model that Moshi fills from a ProductTag resource with just the tag's name, read through
 * IProductTag.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IProductTag;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductTag" resource.
 */
@JsonApi(type = "ProductTag")
public class ProductTag extends Resource implements IProductTag, Serializable {
    /**
     * The only attribute read; any others in the payload are ignored.
     */
    @Json(name = "name")
    private String name;

    @Override
    public String getName() {
        return name;
    }
}
