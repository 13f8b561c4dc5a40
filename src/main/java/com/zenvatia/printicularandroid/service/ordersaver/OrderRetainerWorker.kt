/*
 * Static entry points that build a PrefsOrderRetainer over the application's analytics tracker and
 * one private preferences file, so save and load always use the same store. Both require the
 * application context to be a PrinticularApplication, or the cast throws.
 */
package com.zenvatia.printicularandroid.service.ordersaver

import android.content.Context
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.model.OrderItem
import io.reactivex.Single
import timber.log.Timber

/**
 * Saves the app's order in the background (see PrefsOrderRetainer).
 */
class OrderRetainerWorker {
    companion object {
        /**
         * The preferences file the saved order is kept in.
         */
        const val PREFERENCES_NAME = "com.galvaren.photomailjoy.order"

        /**
         * Starts saving the order and returns at once; a failure is only logged.
         */
        fun orderRetainerSave(context: Context) {
            val application = context.applicationContext as PrinticularApplication
            // The retainer is built anew on each call; the save starts on subscribe and the
            // returned Disposable isn't kept.
            PrefsOrderRetainer(
                application.analyticsTracker,
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            ).saveOrder(PrinticularApplication.printicularOrder)
                .subscribe({}, { Timber.e(it, "Saving the order failed") })
        }

        /**
         * Loads the saved order's items, broadcasting the progress (see PrefsOrderRetainer).
         */
        fun orderRetainerLoad(context: Context): Single<List<OrderItem>> {
            val application = context.applicationContext as PrinticularApplication
            // Nothing is read until the caller subscribes to the returned Single, which sets its
            // own threads.
            return PrefsOrderRetainer(
                application.analyticsTracker,
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            ).loadOrder(context.applicationContext)
        }
    }
}
