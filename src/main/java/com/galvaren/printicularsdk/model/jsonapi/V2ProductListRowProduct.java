/*
 * Places one product in a row: sortOrder positions it, and getProduct resolves the product
 * relationship against the document, giving null when the payload has no such relationship.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductListRowProduct" resource: a product in a row.
 */
@JsonApi(type = "ProductListRowProduct")
public class V2ProductListRowProduct extends Resource implements Serializable {
    @Json(name = "sortOrder")
    private Integer sortOrder;
    @Json(name = "product")
    private HasOne<V2Product> product;

    public Integer getSortOrder() {
        return sortOrder;
    }

    public V2Product getProduct() {
        return product != null ? product.get(getDocument()) : null;
    }
}
