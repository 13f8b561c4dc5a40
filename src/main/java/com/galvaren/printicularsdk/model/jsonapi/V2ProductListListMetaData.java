/*
 * Read by Moshi from a link's metaData object.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * Metadata of a child list link: whether its tab is the one selected at first.
 */
public class V2ProductListListMetaData implements Serializable {
    /**
     * The field cannot be named default, a Java keyword; boxed, so null when the key is absent.
     */
    @Json(name = "default")
    private Boolean isDefault;

    public Boolean isDefault() {
        return isDefault;
    }
}
