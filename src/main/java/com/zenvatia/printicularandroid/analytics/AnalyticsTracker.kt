package com.zenvatia.printicularandroid.analytics

import timber.log.Timber

/**
 * Records the app's analytics events and errors.
 */
class AnalyticsTracker {

    fun logError(action: String, description: String?) {
        logError(action, description, null, null, null)
    }

    fun logError(action: String, description: String?, value: Int?, errorCode: String?, errorMessage: String?) {
        Timber.e("error %s: %s value=%s code=%s message=%s", action, description, value, errorCode, errorMessage)
    }

    fun logEvent(category: String, action: String, description: String?, value: Int?) {
        Timber.i("event %s/%s: %s value=%s", category, action, description, value)
    }
}
