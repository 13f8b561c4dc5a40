/*
 * Has one value; each Condition reports its kind through conditionType.
 */
package com.zenvatia.printicularandroid.model.conditiondata.requirements

/**
 * The kinds of condition an order can be checked against.
 */
enum class ConditionType {
    MINIMUM_PRODUCT_FOR_ORDER_REQUIREMENT
}
