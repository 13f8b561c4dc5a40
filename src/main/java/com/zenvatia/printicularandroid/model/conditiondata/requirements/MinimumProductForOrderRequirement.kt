/*
 * Checks whether an order holds at least a minimum number of units of the listed products. All
 * three public methods count through the private sum over every line item of every V2 order item.
 * Each count also overwrites the shared quantity field.
 */
package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder

class MinimumProductForOrderRequirement(private val minimumQuantity: Int, private val productIds: ArrayList<String>?)
    : Condition {

    private var quantity = -1

    override val conditionType: ConditionType
        get() = ConditionType.MINIMUM_PRODUCT_FOR_ORDER_REQUIREMENT

    override fun doesMeetCondition(printicularOrder: PrinticularOrder): Boolean {
        // With no list nothing can match, so the condition fails without counting.
        if (productIds == null) {
            return false
        }
        this.quantity = getQuantity(printicularOrder)
        return quantity >= minimumQuantity
    }

    fun getQuantityOfProducts(printicularOrder: PrinticularOrder): Int {
        return getQuantity(printicularOrder)
    }

    fun getAvailableQuantity(printicularOrder: PrinticularOrder): Int {
        // With minimum 5 and 3 units counted this returns 2; it goes negative once the count
        // passes the minimum.
        return minimumQuantity - getQuantity(printicularOrder)
    }

    // Sums the quantities of all line items whose product id or product code is listed
    private fun getQuantity(printicularOrder: PrinticularOrder): Int {
        quantity = 0
        for (orderItem in printicularOrder.getV2OrderItems()) {
            for (lineItem in orderItem.lineItems) {
                val productId = lineItem.product?.id
                val productCode = lineItem.product?.productCode

                // A line item counts when either its id or its product code is in the list.
                if (productIds?.contains(productId) == true || productIds?.contains(productCode) == true) {
                    quantity += lineItem.quantity
                }
            }
        }
        return quantity
    }
}
