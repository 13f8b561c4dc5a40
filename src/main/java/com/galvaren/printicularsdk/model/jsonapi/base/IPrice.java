/*
 * A boxed price with its currency string; either can read as null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A unit price of a product.
 */
public interface IPrice {
    Double getPrice();

    String getCurrency();
}
