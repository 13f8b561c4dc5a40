/*
 * Keeps the picked photos at item level and copies them into every line item that exists at the
 * time. getPhoto prefers the first photo of a matching line item and falls back to the first
 * picked photo. This item is never a designer print.
 */
package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * An order item started from a product; its photos are picked for each line item.
 */
public class ProductFirstOrderItem extends V2OrderItem {
    private List<Photo> photos = new ArrayList<>();

    /**
     * The photos picked for the item.
     */
    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * The picked photos; each line item prints them from now on.
     */
    public void setPhotos(List<Photo> photos) {
        // Stores a copy, so later edits to the caller's list do not change this item.
        this.photos = new ArrayList<>(photos);
        for (V2LineItem lineItem : getLineItems()) {
            lineItem.getPhotos().clear();
            lineItem.getPhotos().addAll(photos);
        }
    }

    /**
     * The first photo of the line item for that product, else the first picked photo, or null.
     */
    @Override
    public Photo getPhoto(IProduct product) {
        for (V2LineItem lineItem : getLineItems()) {
            // A line item of that product with no photos is passed over, so a later line item may
            // answer instead.
            if (lineItem.getProduct() != null && lineItem.getProduct().equals(product) && !lineItem.getPhotos().isEmpty()) {
                return lineItem.getPhotos().get(0);
            }
        }
        return photos.isEmpty() ? null : photos.get(0);
    }

    @Override
    public boolean isDesignerPrint() {
        return false;
    }
}
