/*
 * Holds one page of a product template as read from JSON. It carries the page's width and height,
 * the image and text regions placed on it, a base template, and SVG and raster renderings. Only
 * getRatio computes anything; every other member returns a field as it was parsed.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.JsonApi;

@JsonApi(type = "Page")
public class ProductTemplatePage implements Serializable {

    @Json(name = "height")
    private Long height;
    @Json(name = "name")
    private String name;
    @Json(name = "imageRegions")
    private List<ProductTemplateImageRegion> productTemplateImageRegions;
    @Json(name = "template")
    private ProductTemplateBaseTemplate productTemplateTemplate;
    @Json(name = "textRegions")
    private List<ProductTemplateTextRegion> productTemplateTextRegions;
    @Json(name = "svg")
    private String svg;
    @Json(name = "width")
    private Long width;
    @Json(name = "rasterUrl")
    private String rasterUrl;

    public Long getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public List<ProductTemplateImageRegion> getProductTemplateImageRegions() {
        return productTemplateImageRegions;
    }

    public ProductTemplateBaseTemplate getProductTemplateTemplates() {
        return productTemplateTemplate;
    }

    public List<ProductTemplateTextRegion> getProductTemplateTextRegions() {
        return productTemplateTextRegions;
    }

    public String getRasterUrl() {
        return rasterUrl;
    }
    
    public Double getRatio() {
        // Divides the long side by the short side, so the result is at least 1 whatever the
        // orientation. For example, 1200 × 800 and 800 × 1200 both give 1200 / 800 = 1.5. A null
        // width or height throws NullPointerException on unboxing. A zero side gives Infinity, and
        // two zero sides give NaN.
        return (double) Math.max(width, height) / Math.min(width, height);
    }

    public String getSvg() {
        return svg;
    }

    public Long getWidth() {
        return width;
    }


}
