/*
 * Checks for a connected network and, when there is none, logs it to analytics and tells the user
 * in a dialog, so callers can stop an action that needs the network.
 */
package com.zenvatia.printicularandroid.util

import android.content.Context
import android.net.ConnectivityManager
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker

object ErrorUtils {

    /**
     * True when the device has a connected network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        // With no connectivity service or no active network, the result is false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * True when the device has a network; otherwise tells the user so in a dialog, logs it and
     * returns false.
     */
    fun checkNetworkAndDisplayErrorDialogIfNeeded(context: Context, tracker: AnalyticsTracker?): Boolean {
        if (isNetworkConnected(context)) {
            return true
        }
        // A null tracker skips logging; the dialog is shown either way.
        tracker?.logError("no_network", null)
        MaterialDialog.Builder(context)
            .title(R.string.no_network_title)
            .content(R.string.no_network_message)
            .positiveText(android.R.string.ok)
            .show()
        // The dialog does not block, so false comes back while it is still showing.
        return false
    }
}
