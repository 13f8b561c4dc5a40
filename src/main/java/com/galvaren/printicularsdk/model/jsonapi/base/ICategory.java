/*
 * Read-only view of a category: string id, names and a boxed sort order.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A product category.
 */
public interface ICategory {
    String getId();

    String getName();

    String getDisplayName();

    Integer getSortOrder();
}
