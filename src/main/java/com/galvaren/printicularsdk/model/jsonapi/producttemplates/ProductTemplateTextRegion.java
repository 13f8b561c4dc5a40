/*
 * Adds text styling to a region: colour and font as strings, a boxed size, an alignment and
 * placeholder text, all read-only here, while the box comes from ProductTemplateRegion, whose
 * setters still apply.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

/**
 * A region of a template page that holds text.
 */
public class ProductTemplateTextRegion extends ProductTemplateRegion {
    @Json(name = "color")
    private String color;
    @Json(name = "font")
    private String font;
    @Json(name = "size")
    private Double size;
    @Json(name = "alignment")
    private String alignment;
    @Json(name = "placeHolderText")
    private String placeHolderText;

    public String getColor() {
        return color;
    }

    public String getFont() {
        return font;
    }

    public Double getSize() {
        return size;
    }

    public String getAlignment() {
        return alignment;
    }

    public String getPlaceHolderText() {
        return placeHolderText;
    }
}
