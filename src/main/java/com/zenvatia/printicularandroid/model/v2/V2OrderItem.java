/*
 * Owns the line items and hands them out as the live list for callers to edit. Subclasses decide
 * which photo a product prints and whether the item is a designer print. getLineItem and
 * isProductOrderItem only read the list, and clone gives the copy its own line item copies.
 */
package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.util.FixedProductUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of the order with its line items: made from a photo (PhotoFirstOrderItem) or from a
 * product (ProductFirstOrderItem).
 */
public abstract class V2OrderItem implements Serializable, Cloneable {
    private List<V2LineItem> lineItems = new ArrayList<>();

    public List<V2LineItem> getLineItems() {
        return lineItems;
    }

    /**
     * The photo printed on the given product, or null when there is none.
     */
    public abstract Photo getPhoto(IProduct product);

    public abstract boolean isDesignerPrint();

    /**
     * The first line item for that product, or null.
     */
    public V2LineItem getLineItem(IProduct product) {
        for (V2LineItem lineItem : lineItems) {
            // Products match by equals. Line items with a null product are skipped, and a null
            // argument matches none.
            if (lineItem.getProduct() != null && lineItem.getProduct().equals(product)) {
                return lineItem;
            }
        }
        return null;
    }

    /**
     * True for an item of fixed products (stickers, gifts), which are ordered without a photo.
     */
    public boolean isProductOrderItem() {
        // Only the first line item decides; an item with no line items, or with a null first
        // product, never counts.
        return !lineItems.isEmpty() && lineItems.get(0).getProduct() != null
                && FixedProductUtils.Companion.isFixedProduct(lineItems.get(0).getProduct());
    }

    /**
     * A copy whose line items are copies too, so editing the copy leaves this item as it is.
     */
    @Override
    public V2OrderItem clone() {
        try {
            V2OrderItem copy = (V2OrderItem) super.clone();
            // Replaces the list that super.clone left shared; cloning each line item also
            // separates the lists inside them.
            copy.lineItems = new ArrayList<>();
            for (V2LineItem lineItem : lineItems) {
                copy.lineItems.add(lineItem.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
