/*
 * Gives one check per order item, and the result pairs the item with its answer.
 */
package com.zenvatia.printicularandroid.service.ordersaver.validation;

import com.zenvatia.printicularandroid.model.OrderItem;

/**
 * Checks whether the photo of an order item can still be read.
 */
public interface PhotoValidator {
    ValidatedPhoto isPhotoAccessible(OrderItem orderItem);
}
