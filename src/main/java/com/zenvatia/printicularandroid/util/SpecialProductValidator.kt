/*
 * Removes from the shared order the items whose fixed product (sticker or gift) is no longer among
 * the products that FixedProductUtils finds for the order's print services.
 */
package com.zenvatia.printicularandroid.util

import com.zenvatia.printicularandroid.PrinticularApplication

/**
 * Keeps the cart's fixed products (stickers, gifts) in step with what the print services offer.
 */
class SpecialProductValidator(private val application: PrinticularApplication) {

    /**
     * Drops the items that order a fixed product the fetched print services no longer offer.
     */
    fun checkSpecialProductAvailability() {
        val order = PrinticularApplication.printicularOrder
        // Ids of every sticker and gift on offer now; without print services the set is empty and
        // every fixed-product item goes.
        val availableIds = (FixedProductUtils.getStickerProducts(application, order) +
                FixedProductUtils.getGiftProducts(application, order)).map { it.id }.toSet()
        // Edits the order in place: an item goes if any of its line items is an unoffered fixed
        // product; items of other products always stay.
        order.orderItems.removeAll { orderItem ->
            orderItem.lineItems.any { lineItem ->
                val product = lineItem.product
                product != null && FixedProductUtils.isFixedProduct(product) && product.id !in availableIds
            }
        }
    }
}
