/*
 * A tag, exposing only its name.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A tag of a product.
 */
public interface IProductTag {
    String getName();
}
