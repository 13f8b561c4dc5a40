/*
 * Maps a JSON:API product list: plain attributes are returned straight from their fields, while
 * each relationship getter resolves its references against getDocument(), the document this
 * resource was read with.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.base.IProductList;
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList;
import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API "ProductList" resource. Relationships resolve through its document; one absent from
 * the payload gives null.
 */
@JsonApi(type = "ProductList")
public class V2ProductList extends Resource implements IProductList, Serializable {
    @Json(name = "name")
    private String name;
    @Json(name = "displayName")
    private String displayName;
    @Json(name = "metaData")
    private V2ProductListMetaData metaData;
    @Json(name = "childProductListLists")
    private HasMany<V2ProductListList> childProductListLists;
    @Json(name = "productListImages")
    private HasMany<V2ProductListImage> productListImages;
    @Json(name = "productListRows")
    private HasMany<V2ProductListRow> productListRows;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public V2ProductListMetaData getMetaData() {
        return metaData;
    }

    @Override
    public List<IProductListList> getChildProductListLists() {
        // The copy into a new ArrayList widens List<V2ProductListList> to List<IProductListList>,
        // which Java generics do not allow by a plain cast; the copy is new on each call, so
        // changes to it do not reach the relationship.
        return childProductListLists != null ? new ArrayList<>(childProductListLists.get(getDocument())) : null;
    }

    @Override
    public List<V2ProductListImage> getProductListImages() {
        // Returned as the relationship gives it, with no copy made here, unlike the child list
        // links above.
        return productListImages != null ? productListImages.get(getDocument()) : null;
    }

    @Override
    public List<V2ProductListRow> getProductListRows() {
        return productListRows != null ? productListRows.get(getDocument()) : null;
    }
}
