/*
 * Immutable pair of an order item and a validity flag, built by a PhotoValidator and read through
 * its two getters.
 */
package com.zenvatia.printicularandroid.service.ordersaver.validation;

import com.zenvatia.printicularandroid.model.OrderItem;

/**
 * An order item with the result of checking its photo.
 */
public final class ValidatedPhoto {
    private final OrderItem orderItem;
    /**
     * The result of the one check made when it was built; it is never rechecked.
     */
    private final boolean valid;

    public ValidatedPhoto(OrderItem orderItem, boolean valid) {
        this.orderItem = orderItem;
        this.valid = valid;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public boolean isValid() {
        return valid;
    }
}
