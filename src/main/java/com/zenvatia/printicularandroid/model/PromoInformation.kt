/*
 * Pairs display text with private conditions. An empty condition list makes doesMeetAllConditions
 * return true, so a promo without conditions always qualifies.
 */
package com.zenvatia.printicularandroid.model

import com.zenvatia.printicularandroid.model.conditiondata.requirements.Condition

/**
 * What a promo dialog shows, and the conditions the order must meet for it to be shown.
 */
class PromoInformation(
    val title: String?,
    val message: String?,
    val imageUrl: String?,
    val couponCode: String?,
    private val conditions: List<Condition> = emptyList()
) {
    fun doesMeetAllConditions(printicularOrder: PrinticularOrder): Boolean =
        conditions.all { it.doesMeetCondition(printicularOrder) }
}
