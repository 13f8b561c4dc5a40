/*
 * Pairs a variant key with its list of pages; both are returned as read, so pages is null when
 * absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

/**
 * One size variant of a template, with its pages.
 */
public class ProductTemplateVariant implements Serializable {
    @Json(name = "key")
    private String key;
    @Json(name = "pages")
    private List<ProductTemplatePage> pages;

    public String getKey() {
        return key;
    }

    public List<ProductTemplatePage> getPages() {
        return pages;
    }
}
