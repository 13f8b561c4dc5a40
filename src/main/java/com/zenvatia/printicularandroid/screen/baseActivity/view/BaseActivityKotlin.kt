/*
 * Holds no state of its own: tracker, isAppReady and sPrinticularOrder read or write
 * BaseActivity's members, so a change made through either class is seen by both.
 */
package com.zenvatia.printicularandroid.screen.baseActivity.view

import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.BaseActivity

/**
 * BaseActivity as Kotlin screens see it: the same logic and the same shared order.
 */
abstract class BaseActivityKotlin : BaseActivity() {

    protected val tracker: AnalyticsTracker
        get() = mTracker

    protected fun isAppReady(): Boolean = mIsAppReady

    companion object {
        /**
         * BaseActivity's shared order.
         */
        var sPrinticularOrder: PrinticularOrder
            get() = BaseActivity.sPrinticularOrder
            set(value) {
                // Replaces the order shared by every screen, Java or Kotlin.
                BaseActivity.sPrinticularOrder = value
            }
    }
}
