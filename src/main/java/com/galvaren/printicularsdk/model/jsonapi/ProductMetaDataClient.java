/*
 * Reads the client's requireEditing flag from a product's metadata; the field is primitive, so an
 * absent key reads as false.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * The client's own settings in a product's metadata.
 */
public class ProductMetaDataClient implements Serializable {
    @Json(name = "requireEditing")
    private boolean requiresEditing;

    public boolean requiresEditing() {
        return requiresEditing;
    }
}
