/*
 * Builds PromoInformation from a loaded promotion's content. For one named screen it adds the
 * order's minimum-product conditions; the static call uses only the content's top-level fields.
 */
package com.zenvatia.printicularandroid.model

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.model.conditiondata.requirements.ConditionType
import com.zenvatia.printicularandroid.model.conditiondata.requirements.MinimumProductForOrderRequirement
import com.zenvatia.printicularandroid.util.PromoUtils

/**
 * Reads the promotion the order holds for the screens that show it.
 */
class ContentRepository {

    /**
     * The promo the order's content carries for the given screen, with its conditions; null when
     * the order has no content, the promo is not active now or carries nothing for that screen.
     */
    fun getPromoInformation(screen: String, printicularOrder: PrinticularOrder, context: Context): PromoInformation? {
        val content = printicularOrder.content ?: return null
        // PromoUtils judges activity from the content and context before any screen data is read.
        if (!PromoUtils().isActive(content, context)) {
            return null
        }
        val contentData = content.contentData ?: return null
        val screenData = contentData.screens?.get(screen) ?: return null
        // Only minimum-product conditions survive; each keeps its quantity and a copy of its
        // product ids, or null when it has none.
        val conditions = contentData.conditions.orEmpty()
            .filter { it.type == ConditionType.MINIMUM_PRODUCT_FOR_ORDER_REQUIREMENT.name }
            .map { MinimumProductForOrderRequirement(it.minimumQuantity, it.productIds?.let(::ArrayList)) }
        return PromoInformation(screenData.title, screenData.message, screenData.imageUrl, contentData.couponCode, conditions)
    }

    companion object {
        /**
         * Skips the activity check and the screen lookup and passes no conditions, so it works for
         * any content that has data.
         */
        @JvmStatic
        fun getPromoInformation(content: Content): PromoInformation? {
            val contentData = content.contentData ?: return null
            return PromoInformation(contentData.title, contentData.message, contentData.imageUrl, contentData.couponCode)
        }
    }
}
