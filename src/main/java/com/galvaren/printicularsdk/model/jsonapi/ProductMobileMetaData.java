/*
 * Reads the mobile bestSeller flag, kept boxed so that an absent value stays null rather than
 * false.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * App-only settings in a product's metadata.
 */
public class ProductMobileMetaData implements Serializable {
    @Json(name = "bestSeller")
    private Boolean bestSeller;

    public Boolean isBestSeller() {
        return bestSeller;
    }
}
