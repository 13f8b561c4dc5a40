/*
 * Maps a row of a product list: display name, sort order and the same metadata type a product list
 * uses come from attributes, and getProductListRowProducts resolves the row's product entries
 * through the document.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductListRow" resource: a row of products in a product list.
 */
@JsonApi(type = "ProductListRow")
public class V2ProductListRow extends Resource implements Serializable {
    @Json(name = "displayName")
    private String displayName;
    @Json(name = "sortOrder")
    private Integer sortOrder;
    @Json(name = "metaData")
    private V2ProductListMetaData metaData;
    @Json(name = "productListRowProducts")
    private HasMany<V2ProductListRowProduct> productListRowProducts;

    public String getDisplayName() {
        return displayName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public V2ProductListMetaData getMetaData() {
        return metaData;
    }

    public List<V2ProductListRowProduct> getProductListRowProducts() {
        // Null when the relationship is absent; this getter does not sort the entries by their
        // sortOrder.
        return productListRowProducts != null ? productListRowProducts.get(getDocument()) : null;
    }
}
