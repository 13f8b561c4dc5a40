/*
 * Holds one cart photo and a mutable list of its line items, and tells from the photo whether the
 * item is a designer print or a product alone.
 */
package com.zenvatia.printicularandroid.model;

import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.photokit.models.Photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A photo in the cart with the products ordered for it. An item without a photo orders a product
 * alone.
 */
public class OrderItem implements Serializable {
    private final Photo originalPhoto;
    /**
     * Returned as is, so callers add and remove line items through getLineItems.
     */
    private final List<LineItem> lineItems = new ArrayList<>();

    public OrderItem(Photo originalPhoto) {
        this.originalPhoto = originalPhoto;
    }

    public Photo getOriginalPhoto() {
        return originalPhoto;
    }

    /**
     * Returns the same photo as getOriginalPhoto.
     */
    public Photo getPhoto() {
        return originalPhoto;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public boolean isDesignerPrint() {
        return originalPhoto instanceof DesignerPrintsPhoto;
    }

    public boolean isProductOrderItem() {
        return originalPhoto == null;
    }
}
