package com.zenvatia.printicularandroid.screen.splashactivity.model

import android.content.Context
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker
import io.reactivex.Single

/**
 * Reloads the cart saved at the last pause.
 */
class OrderRetainerLoader(private val context: Context) {

    /**
     * The saved items whose photos are still there; fails when no cart was saved.
     */
    fun loadOrder(): Single<List<OrderItem>> = OrderRetainerWorker.orderRetainerLoad(context)
}
