/*
 * PromoInformation checks a list of these and requires every one to hold for the order.
 */
package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * A condition an order must meet, such as for a promotion.
 */
interface Condition {
    val conditionType: ConditionType

    fun doesMeetCondition(printicularOrder: PrinticularOrder): Boolean
}
