package com.zenvatia.printicularandroid.model

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.util.PromoUtils

/**
 * Reads the promotion the order holds for the screens that show it.
 */
class ContentRepository {

    /**
     * The promo the order's content carries, for the given screen; null when the order has no
     * content, the content carries no promo or the promo is not active now.
     */
    fun getPromoInformation(screen: String, printicularOrder: PrinticularOrder, context: Context): PromoInformation? {
        val content = printicularOrder.content ?: return null
        if (!PromoUtils().isActive(content, context)) {
            return null
        }
        return getPromoInformation(content)
    }

    companion object {
        @JvmStatic
        fun getPromoInformation(content: Content): PromoInformation? {
            val contentData = content.contentData ?: return null
            return PromoInformation(contentData.title, contentData.message, contentData.imageUrl, contentData.couponCode)
        }
    }
}
