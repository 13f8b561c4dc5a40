/*
 * Maps one link between a parent product list and a child list: sort order and metadata are plain
 * attributes, and getChildProductList resolves the childProductList relationship against the
 * resource's document.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList;
import com.squareup.moshi.Json;

import java.io.Serializable;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductListList" resource: links a product list to one of its child lists.
 */
@JsonApi(type = "ProductListList")
public class V2ProductListList extends Resource implements IProductListList, Serializable {
    @Json(name = "sortOrder")
    private Integer sortOrder;
    @Json(name = "metaData")
    private V2ProductListListMetaData metaData;
    @Json(name = "childProductList")
    private HasOne<V2ProductList> childProductList;

    @Override
    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public V2ProductListListMetaData getMetaData() {
        return metaData;
    }

    @Override
    public V2ProductList getChildProductList() {
        // Null when the payload carries no childProductList relationship; otherwise the list is
        // looked up in the same document this link came from.
        return childProductList != null ? childProductList.get(getDocument()) : null;
    }
}
