/*
 * Contract for storing the order's items and reading them back. It returns Rx types, so callers
 * choose the threads, and getLastSaveTimestamp tells whether and when a save happened.
 */
package com.zenvatia.printicularandroid.service.ordersaver;

import android.content.Context;

import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.model.PrinticularOrder;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

/**
 * Keeps the cart's order items across app starts.
 */
public interface OrderRetainer {
    Completable saveOrder(PrinticularOrder order);

    Single<List<OrderItem>> loadOrder(Context context);

    Completable clearOrder();

    /**
     * Epoch milliseconds of the last save, 0 when there was none.
     */
    long getLastSaveTimestamp();
}
