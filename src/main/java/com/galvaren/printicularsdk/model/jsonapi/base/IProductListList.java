/*
 * A child link's sort order, tab metadata and child list; nothing here orders links by
 * getSortOrder.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.V2ProductListListMetaData;

/**
 * The link from a product list to one of its child lists (one tab).
 */
public interface IProductListList {
    Integer getSortOrder();

    V2ProductListListMetaData getMetaData();

    IProductList getChildProductList();
}
