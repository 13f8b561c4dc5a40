/*
 * Tests MinimumProductForOrderRequirement, which adds up, across all V2 order items, the
 * quantities of line items whose product is listed by id or by code, and compares the sum with a
 * minimum. The shared order holds 2 of product 7 (code MUG), 3 of product 8 (code CUP), a line
 * item without a product, and 6 of product 9 on a second item.
 */
package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.Fixtures.product
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MinimumProductForOrderRequirementTest
{
    private val order = PrinticularOrder().apply {
        v2OrderItems += PhotoFirstOrderItem(photo("file:///a.jpg")).apply {
            lineItems += V2LineItem(product("7", code = "MUG"), 2)
            lineItems += V2LineItem(product("8", code = "CUP"), 3)
            // This line item has quantity 4 but no product. None of the counts below include it.
            lineItems += V2LineItem(null, 4)
        }
        v2OrderItems += PhotoFirstOrderItem(photo("file:///b.jpg")).apply { lineItems += V2LineItem(product("9"), 6) }
    }

    @Test
    fun listedProductsAreCountedOnceByIdOrCode()
    {
        // Product 7 is listed by id and by code and still counts its 2 once.
        val met = MinimumProductForOrderRequirement(5, arrayListOf("7", "MUG", "CUP"))
        assertEquals(ConditionType.MINIMUM_PRODUCT_FOR_ORDER_REQUIREMENT, met.conditionType)
        // 2 for product 7 plus 3 for CUP gives 5, exactly the minimum, so the available quantity
        // is 5 - 5 = 0.
        assertEquals(5, met.getQuantityOfProducts(order))
        assertTrue(met.doesMeetCondition(order))
        assertEquals(0, met.getAvailableQuantity(order))

        val passed = MinimumProductForOrderRequirement(8, arrayListOf("8", "9"))
        assertFalse(MinimumProductForOrderRequirement(10, arrayListOf("8", "9")).doesMeetCondition(order))
        assertTrue(passed.doesMeetCondition(order))
        // Products 8 and 9 count 3 + 6 = 9. That fails a minimum of 10, and against a minimum of 8
        // leaves 8 - 9 = -1.
        assertEquals(-1, passed.getAvailableQuantity(order))
        // An empty order counts 0, so the whole minimum of 3 is still available.
        assertEquals(3, MinimumProductForOrderRequirement(3, arrayListOf("CUP")).getAvailableQuantity(PrinticularOrder()))
    }

    @Test
    fun withoutAProductListTheRequirementIsNeverMet()
    {
        // A null product list fails even a minimum of 0, whether the order is empty or full.
        assertFalse(MinimumProductForOrderRequirement(0, null).doesMeetCondition(PrinticularOrder()))
        assertFalse(MinimumProductForOrderRequirement(0, null).doesMeetCondition(order))
    }
}
