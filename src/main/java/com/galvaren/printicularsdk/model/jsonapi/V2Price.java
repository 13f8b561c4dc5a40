/*
 * Maps a JSON:API price resource to IPrice: Moshi fills price and currency from the attributes of
 * the same names, and the getters return them as read, null where a key is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IPrice;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Price" resource.
 */
@JsonApi(type = "Price")
public class V2Price extends Resource implements IPrice, Serializable {
    @Json(name = "price")
    private Double price;
    @Json(name = "currency")
    private String currency;

    @Override
    public Double getPrice() {
        return price;
    }

    @Override
    public String getCurrency() {
        return currency;
    }
}
