package com.zenvatia.printicularandroid.util

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * The products an order can hold.
 */
object PrintServiceUtils {
    /**
     * The products of the order's print service; none while no print service is chosen.
     */
    @JvmStatic
    fun getProducts(context: Context, order: PrinticularOrder): List<IProduct> =
        order.printService?.products.orEmpty()
}
