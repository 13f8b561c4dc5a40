/*
 * Wraps one reference to a product list, which getProductList resolves against the document the
 * resource was read from, giving null when the payload has no productList relationship.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ClientRegionProductList" resource: a product list offered in the client's region.
 */
@JsonApi(type = "ClientRegionProductList")
public class V2ClientRegionProductList extends Resource implements Serializable {
    @Json(name = "productList")
    private HasOne<V2ProductList> productList;

    public V2ProductList getProductList() {
        return productList != null ? productList.get(getDocument()) : null;
    }
}
