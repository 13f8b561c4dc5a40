package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;

/**
 * An order item started from a product; its photos are picked for each line item.
 */
public class ProductFirstOrderItem extends V2OrderItem {

    /**
     * The first photo of the line item for that product, or null.
     */
    @Override
    public Photo getPhoto(IProduct product) {
        for (V2LineItem lineItem : getLineItems()) {
            if (lineItem.getProduct() != null && lineItem.getProduct().equals(product) && !lineItem.getPhotos().isEmpty()) {
                return lineItem.getPhotos().get(0);
            }
        }
        return null;
    }

    @Override
    public boolean isDesignerPrint() {
        return false;
    }
}
