/*
 * Turns the two progress broadcasts into callbacks that its user sets. A broadcast that arrives
 * before its callback is set is dropped. The receiver is registered with FILTER, so only these two
 * actions reach onReceive.
 */
package com.zenvatia.printicularandroid.service.ordersaver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Hears PrefsOrderRetainer's progress while it loads the saved cart: first the number of items,
 * then one broadcast per item checked.
 */
class OrderRetainerBroadcastReceiver : BroadcastReceiver() {
    private var onImageCountKnown: ((Int) -> Unit)? = null
    private var onImageChecked: (() -> Unit)? = null

    fun setOnImageCountKnown(callback: (Int) -> Unit) {
        onImageCountKnown = callback
    }

    fun setOnImageChecked(callback: () -> Unit) {
        onImageChecked = callback
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            // A broadcast without the count extra reports 0.
            ACTION_IMAGE_COUNT_KNOWN -> onImageCountKnown?.invoke(intent.getIntExtra(PrefsOrderRetainer.IMAGE_COUNT, 0))
            ACTION_IMAGE_CHECKED -> onImageChecked?.invoke()
        }
    }

    companion object {
        const val ACTION_IMAGE_COUNT_KNOWN = "com.zenvatia.printicularandroid.service.ordersaver.action_image_count_known"
        const val ACTION_IMAGE_CHECKED = "com.zenvatia.printicularandroid.service.ordersaver.action_image_checked"

        /**
         * Matches exactly the two actions above, for registering this receiver.
         */
        val FILTER = IntentFilter().apply {
            addAction(ACTION_IMAGE_COUNT_KNOWN)
            addAction(ACTION_IMAGE_CHECKED)
        }
    }
}
