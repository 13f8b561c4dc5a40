/*
 * Reads the category screen variant from the app's general preferences file and turns the stored
 * enum name back into a CategoryScreenVariant.
 */
package com.zenvatia.printicularandroid.util.configuration

import android.content.Context
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant
import com.zenvatia.printicularandroid.util.SharedPreferenceKeys

/**
 * Settings kept on the device.
 */
object LocalConfigurationSettings {

    /**
     * The category screen this device shows first; the category grid unless another was stored.
     */
    fun getCategoryScreenVariant(context: Context): CategoryScreenVariant {
        val name = context.getSharedPreferences(SharedPreferenceKeys.GENERAL_KEY, Context.MODE_PRIVATE)
            .getString(SharedPreferenceKeys.CATEGORY_SCREEN_VARIANT, null)
        // The match is on the exact enum name, so a missing key (null), a renamed constant or any
        // other unknown string falls back to CATEGORY_GRID.
        return CategoryScreenVariant.values().firstOrNull { it.name == name } ?: CategoryScreenVariant.CATEGORY_GRID
    }
}
