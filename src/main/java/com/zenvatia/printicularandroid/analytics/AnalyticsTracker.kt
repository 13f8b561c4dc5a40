/*
 * Implements the analytics contract by writing one Timber line per call: info level for screens,
 * events and cart changes, warning level for errors; this class reports nothing elsewhere.
 */
package com.zenvatia.printicularandroid.analytics

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import timber.log.Timber

/**
 * Reports to the log: each call writes one line through Timber.
 */
class AnalyticsTracker : AnalyticsInterface {

    override fun logScreen(screenName: String) {
        Timber.i("screen %s", screenName)
    }

    override fun logEvent(category: String, action: String, description: String?, value: Int?) {
        // A null description or value prints as the word null.
        Timber.i("event %s/%s: %s (%s)", category, action, description, value)
    }

    override fun logEvent(
        category: AnalyticsInterface.Category,
        subCategory: AnalyticsInterface.SubCategory,
        action: String,
        description: String?,
        value: Int?
    ) {
        // Joins the enum names into the string category, so NAVIGATION under USER_INTERACTION logs
        // as USER_INTERACTION/NAVIGATION before the action.
        logEvent("$category/$subCategory", action, description, value)
    }

    override fun logError(action: String, description: String?) {
        Timber.w("error %s: %s", action, description)
    }

    override fun logError(action: String, description: String?, value: Int?, errorCode: String?, errorMessage: String?) {
        Timber.w("error %s: %s (%s) %s %s", action, description, value, errorCode, errorMessage)
    }

    override fun logPhotoCountGroup(group: String) {
        Timber.i("photo count group %s", group)
    }

    override fun logAddToCart(product: IProduct?) {
        // A null product logs its id as null rather than failing.
        Timber.i("add to cart %s", product?.id)
    }

    override fun logRemoveFromCart(product: IProduct?) {
        Timber.i("remove from cart %s", product?.id)
    }

    override fun logNotificationStatus(status: AnalyticsInterface.PermissionStatus) {
        Timber.i("notification status %s", status)
    }
}
