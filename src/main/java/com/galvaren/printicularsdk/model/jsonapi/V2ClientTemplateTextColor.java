/*
 * Model of a colour offered for template text, read from its hex attribute and exposed through
 * IColor.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IColor;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ClientTemplateTextColor" resource.
 */
@JsonApi(type = "ClientTemplateTextColor")
public class V2ClientTemplateTextColor extends Resource implements IColor, Serializable {
    @Json(name = "hex")
    private String hex;

    @Override
    public String getHex() {
        return hex;
    }

    /**
     * Stores the value as given, with no check of its form.
     */
    public void setHex(String hex) {
        this.hex = hex;
    }
}
