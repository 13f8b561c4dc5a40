/*
 * Base of the image and text regions: a key plus a box given by x, y, width and height. The box
 * has setters so a region can be moved or resized, while the key stays as read; all five values
 * are boxed and null when absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * A region of a template page, in page units.
 */
public abstract class ProductTemplateRegion implements Serializable {
    @Json(name = "key")
    private String key;
    @Json(name = "x")
    private Double x;
    @Json(name = "y")
    private Double y;
    @Json(name = "width")
    private Double width;
    @Json(name = "height")
    private Double height;

    public String getKey() {
        return key;
    }

    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }
}
