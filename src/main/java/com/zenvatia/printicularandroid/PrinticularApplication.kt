package com.zenvatia.printicularandroid

import android.app.Application
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * The application: holds the one order the screens share and the analytics tracker.
 */
class PrinticularApplication : Application() {
    val analyticsTracker: AnalyticsTracker by lazy { AnalyticsTracker() }

    companion object {
        @JvmStatic
        var printicularOrder = PrinticularOrder()
    }
}
