/*
 * Application object holding state that every screen shares for the life of the process: the
 * current order in a static field, a lazily made analytics tracker, a processor that relays
 * print-service product results, and a one-shot deep-link handshake. A screen asks checkForPromo,
 * registers with subscribeForDeepLink while that is true, and onDeepLink later puts the promotion
 * on the order and wakes that screen.
 */
package com.zenvatia.printicularandroid

import android.app.Application
import com.galvaren.printicularsdk.model.jsonapi.Product
import com.google.firebase.FirebaseApp
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import io.reactivex.Notification
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor
import timber.log.Timber

/**
 * The application: holds the one order the screens share, the analytics tracker, the stream of
 * fixed products (stickers, gifts) found with the print services, and the deep link that may
 * carry a promotion.
 */
class PrinticularApplication : Application() {
    val analyticsTracker: AnalyticsTracker by lazy { AnalyticsTracker() }

    /**
     * Each print-service fetch publishes the fixed products it found, or its error.
     */
    @JvmField
    val mProductProcessor: FlowableProcessor<Notification<List<Product>>> = PublishProcessor.create()

    private var hasReceivedDeepLink = false
    /**
     * Holds at most one waiting screen and is cleared as soon as it runs.
     */
    private var deepLinkCallback: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        // Plants the debug tree only when none is planted, so log lines are not doubled.
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        // The options come from the google-services values (res/values/google_services.xml).
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
    }

    /**
     * Starts the app with a new, empty order.
     */
    fun resetOrder() {
        printicularOrder = PrinticularOrder()
    }

    /**
     * True while the deep link of this start has not arrived, so a promotion it names may still
     * come.
     */
    fun checkForPromo(): Boolean = !hasReceivedDeepLink

    /**
     * Runs the callback once, when the deep link arrives; it replaces an earlier screen's callback,
     * so the screen that subscribed last is told.
     */
    fun subscribeForDeepLink(callback: () -> Unit) {
        deepLinkCallback = callback
    }

    /**
     * Takes the deep link of this start (the splash hands on the link it was opened with): a
     * promotion id it names goes on the order, and the screen waiting for it is told.
     */
    fun onDeepLink(promotionId: String?) {
        hasReceivedDeepLink = true
        if (!promotionId.isNullOrEmpty()) {
            // A null or empty id keeps any promotion already on the order.
            printicularOrder.promoId = promotionId
        }
        val callback = deepLinkCallback
        // Cleared before the call, so the callback runs once, and a callback that subscribes again
        // during the call stays registered.
        deepLinkCallback = null
        callback?.invoke()
    }

    companion object {
        /**
         * Static, so every screen and Java caller reads the same order; resetOrder and
         * restorePrinticularOrder swap in a whole object rather than editing the current one.
         */
        @JvmStatic
        var printicularOrder = PrinticularOrder()

        /**
         * Takes back the order read from a file after the process was recreated; nothing read
         * keeps the current order.
         */
        @JvmStatic
        fun restorePrinticularOrder(order: PrinticularOrder?) {
            if (order != null) {
                printicularOrder = order
            }
        }
    }
}
