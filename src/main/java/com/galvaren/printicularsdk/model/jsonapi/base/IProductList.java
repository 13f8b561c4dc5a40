/*
 * Read-only view of a product list; child links, images and rows come as lists, and V2ProductList
 * returns null for any relationship the payload lacks rather than an empty list.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.V2ProductListImage;
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListRow;

import java.util.List;

/**
 * A product list: a screen of tabs (its child lists) or of rows of products.
 */
public interface IProductList {
    String getId();

    String getName();

    String getDisplayName();

    IProductListMetaData getMetaData();

    List<IProductListList> getChildProductListLists();

    List<V2ProductListImage> getProductListImages();

    List<V2ProductListRow> getProductListRows();
}
