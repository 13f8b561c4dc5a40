/*
 * Pairs a product with a count; both are fixed at construction, so changing the quantity means
 * building a new line item.
 */
package com.zenvatia.printicularandroid.model;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;

import java.io.Serializable;

/**
 * One product ordered for an order item, with its quantity.
 */
public class LineItem implements Serializable {
    private final IProduct product;
    private final int quantity;

    public LineItem(IProduct product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public IProduct getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }
}
