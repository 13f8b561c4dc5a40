package com.zenvatia.printicularandroid.util.configuration

import android.content.Context

/**
 * Settings the app takes from Firebase Remote Config. Remote Config is not served here, so each
 * setting is its in-app default.
 */
object FirebaseSettings {

    /**
     * Whether the SDK is built from the app's own preferences file (the new uploader).
     */
    @JvmStatic
    fun isNewUploaderEnabled(context: Context): Boolean = true

    /**
     * Whether designer prints go on the art print products.
     */
    @JvmStatic
    fun enableDesignerPrintProductSetting(context: Context): Boolean = false
}
