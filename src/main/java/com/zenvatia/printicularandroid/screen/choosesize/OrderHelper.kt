/*
 * Attaches products to order items as new line items of quantity one, filling each with photos
 * before it joins the order item.
 */
package com.zenvatia.printicularandroid.screen.choosesize

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * Puts products on order items.
 */
object OrderHelper {
    /**
     * Adds a line item of one of the product, printing the order item's photo for it (a
     * product-first item's picked photos), and returns it; null (and nothing added) when the order
     * item has no photo for the product.
     */
    fun addNewLineItem(orderItem: V2OrderItem, product: IProduct): V2LineItem? {
        // When getPhoto gives null, nothing is created; for a product-first item this photo serves
        // only as that check.
        val photo = orderItem.getPhoto(product) ?: return null
        return V2LineItem(product, 1).also { lineItem ->
            if (orderItem is ProductFirstOrderItem) lineItem.photos.addAll(orderItem.photos) else lineItem.photos.add(photo)
            // The returned object is the one stored in lineItems, and repeat calls add more line
            // items rather than merging them.
            orderItem.lineItems.add(lineItem)
        }
    }
}
