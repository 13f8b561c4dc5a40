/*
 * Finds the products that are ordered without a photo, stickers and gifts, among the products sent
 * with an order's print services, and tells whether a product or order item is one of them. Every
 * check goes through hasTag, which matches a product tag's name to the tag without regard to case.
 */
package com.zenvatia.printicularandroid.util

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.Product
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import moe.banana.jsonapi2.Document

/**
 * Fixed products are ordered without a photo: stickers and gifts, known by their product tags.
 */
class FixedProductUtils {
    companion object {
        /**
         * Compared with tag names case-insensitively, so "Sticker" matches too.
         */
        const val STICKER_TAG = "sticker"
        const val GIFT_TAG = "gift"

        fun getStickerProducts(context: Context, order: PrinticularOrder): List<Product> =
            getAvailableProducts(context, order).filter { hasTag(it, STICKER_TAG) }

        fun getGiftProducts(context: Context, order: PrinticularOrder): List<Product> =
            getAvailableProducts(context, order).filter { hasTag(it, GIFT_TAG) }

        /**
         * True when the item's first line item orders a gift.
         */
        fun isGiftOrderItem(orderItem: OrderItem): Boolean =
            orderItem.lineItems.firstOrNull()?.product?.let { hasTag(it, GIFT_TAG) } ?: false

        /**
         * A product tagged as either a sticker or a gift.
         */
        fun isFixedProduct(product: IProduct): Boolean = hasTag(product, STICKER_TAG) || hasTag(product, GIFT_TAG)

        /**
         * The products that came with the order's print services and belong to one of them.
         */
        private fun getAvailableProducts(context: Context, order: PrinticularOrder): List<Product> {
            // No print services give no products.
            val printServices = order.getAvailablePrintServices(context) ?: return emptyList()
            val printServiceIds = printServices.map { it.id }
            // The products come from the document's included resources, so a list that is not a
            // document gives none.
            val included = (printServices as? Document)?.included ?: return emptyList()
            // A product is kept only when its print service id, as a string, is among the
            // services' ids.
            return included.filterIsInstance<Product>()
                .filter { printServiceIds.contains(it.printServiceId.toString()) }
        }

        /**
         * A product with no tags has neither tag.
         */
        private fun hasTag(product: IProduct, tag: String): Boolean =
            product.productTags?.any { it.name.equals(tag, ignoreCase = true) } ?: false
    }
}
