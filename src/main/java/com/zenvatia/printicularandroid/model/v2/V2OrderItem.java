package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of the order with its line items: made from a photo (PhotoFirstOrderItem) or from a
 * product (ProductFirstOrderItem).
 */
public abstract class V2OrderItem implements Serializable {
    private final List<V2LineItem> lineItems = new ArrayList<>();

    public List<V2LineItem> getLineItems() {
        return lineItems;
    }

    /**
     * The photo printed on the given product, or null when there is none.
     */
    public abstract Photo getPhoto(IProduct product);

    public abstract boolean isDesignerPrint();
}
