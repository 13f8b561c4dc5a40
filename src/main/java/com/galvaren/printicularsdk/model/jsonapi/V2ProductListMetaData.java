/*
 * Holds product-list metadata that Moshi fills from the JSON keys named in each @Json annotation.
 * The IProductListMetaData getters expose it read-only, and the class is Serializable so a whole
 * instance can be passed along or stored.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IProductListMetaData;
import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * A field stays null when its key is absent from the JSON, so any getter may return null.
 */
public class V2ProductListMetaData implements IProductListMetaData, Serializable {
    @Json(name = "categoryName")
    private String categoryName;
    @Json(name = "flow")
    private String flow;
    @Json(name = "leftLogo")
    private String leftLogo;
    @Json(name = "rightLogo")
    private String rightLogo;
    @Json(name = "templateType")
    private String templateType;
    @Json(name = "ui")
    private String ui;
    @Json(name = "displayLogo")
    private Boolean displayLogo;

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String getFlow() {
        return flow;
    }

    @Override
    public String getLeftLogo() {
        return leftLogo;
    }

    @Override
    public String getRightLogo() {
        return rightLogo;
    }

    @Override
    public String getTemplateType() {
        return templateType;
    }

    @Override
    public String getUi() {
        return ui;
    }
}
