/*
 * Maps a JSON:API store resource to IStore: Moshi fills name, retailer id and store type from the
 * attributes, and the getters return them as read, null where a key is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IStore;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "Store" resource.
 */
@JsonApi(type = "Store")
public class V2Store extends Resource implements IStore, Serializable {
    @Json(name = "name")
    String name;
    @Json(name = "retailerId")
    String retailerId;
    @Json(name = "storeType")
    String storeType;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRetailerId() {
        return retailerId;
    }

    @Override
    public String getStoreType() {
        return storeType;
    }
}
