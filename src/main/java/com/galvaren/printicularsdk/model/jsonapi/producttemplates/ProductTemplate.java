/*
 * Maps a template resource: Moshi reads its name, type and thumbnail image, plus variants nested
 * inside the attributes rather than held as relationships, so they need no document to resolve.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductTemplate" resource: a design with its variants.
 */
@JsonApi(type = "ProductTemplate")
public class ProductTemplate extends Resource implements Serializable {
    @Json(name = "name")
    private String name;
    @Json(name = "templateType")
    private String templateType;
    @Json(name = "thumbnail")
    private ProductTemplateBaseTemplate thumbnail;
    @Json(name = "variants")
    private List<ProductTemplateVariant> variants;

    public String getName() {
        return name;
    }

    public String getTemplateType() {
        return templateType;
    }

    public ProductTemplateBaseTemplate getThumbnail() {
        return thumbnail;
    }

    public List<ProductTemplateVariant> getVariants() {
        // Returned as stored: null when absent, and changes made by the caller reach this
        // template.
        return variants;
    }
}
