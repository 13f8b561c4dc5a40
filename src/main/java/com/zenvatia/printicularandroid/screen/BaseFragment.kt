/*
 * Gives fragments shared access to the Printicular SDK, a network check and the app's analytics
 * tracker. The SDK is looked up again on every read, using a private SharedPreferences file
 * reached through requireContext. It may therefore only be read while the fragment is attached.
 * The logging helpers go through the nullable tracker instead.
 */
package com.zenvatia.printicularandroid.screen

import android.content.Context
import androidx.fragment.app.Fragment
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.util.ErrorUtils

abstract class BaseFragment: Fragment(), BaseCoroutine {


    protected val sdk: PrinticularSDK
        get() = PrinticularSDK.shared(requireContext().getSharedPreferences("com.galvaren.photomailjoy", Context.MODE_PRIVATE))

    /**
     * Reports false rather than throwing when the fragment has no context.
     */
    protected fun isNetworkAvailable() = context?.let { isNetworkAvailable(it) } ?: false

    protected fun isNetworkAvailable(context: Context) = ErrorUtils.isNetworkConnected(context)

    /**
     * Returns the analytics tracker, or null when the fragment has no context.
     */
    protected val tracker: AnalyticsTracker?
        get() = context?.run { (applicationContext as PrinticularApplication).analyticsTracker }

    /**
     * Each logging helper passes its arguments through unchanged, and a call made while the
     * fragment is detached is dropped.
     */
    protected fun logError(action: String, description: String?, value: Int?, errorCode: String?, errorMessage: String?) {
        tracker?.logError(action, description, value, errorCode, errorMessage)
    }

    protected fun logEvent(category: AnalyticsInterface.Category, subcategory: AnalyticsInterface.SubCategory, action: String, description: String?, value: Int?) {
        tracker?.logEvent(category, subcategory, action, description, value)
    }

    protected fun logPhotoCountGroup(group: String) {
        tracker?.logPhotoCountGroup(group)
    }

    protected fun logNotificationStatus(status: AnalyticsInterface.PermissionStatus) {
        tracker?.logNotificationStatus(status)
    }
}
