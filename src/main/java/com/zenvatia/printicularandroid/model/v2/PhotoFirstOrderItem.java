/*
 * The photo is fixed at construction. getPhoto ignores the product and always returns it, and the
 * item is a designer print exactly when that photo is a DesignerPrintsPhoto. A clone shares the
 * same photo.
 */
package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.photokit.models.Photo;

/**
 * An order item started from one photo; every product of it prints that photo.
 */
public class PhotoFirstOrderItem extends V2OrderItem {
    private final Photo originalPhoto;

    public PhotoFirstOrderItem(Photo originalPhoto) {
        this.originalPhoto = originalPhoto;
    }

    public Photo getOriginalPhoto() {
        return originalPhoto;
    }

    @Override
    public Photo getPhoto(IProduct product) {
        return originalPhoto;
    }

    @Override
    public boolean isDesignerPrint() {
        return originalPhoto instanceof DesignerPrintsPhoto;
    }
}
