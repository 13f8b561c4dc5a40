/*
 * Holds one image URL, read by Moshi and returned unchanged; null when the key is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * An image of a template: a page's artwork or a template's thumbnail.
 */
public class ProductTemplateBaseTemplate implements Serializable {
    @Json(name = "url")
    private String url;

    public String getUrl() {
        return url;
    }
}
