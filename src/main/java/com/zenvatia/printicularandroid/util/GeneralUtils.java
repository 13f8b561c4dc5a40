/*
 * Stores and reads back the ad category in the app's general preferences file.
 */
package com.zenvatia.printicularandroid.util;

import android.content.Context;

/**
 * Small helpers shared by the screens.
 */
public final class GeneralUtils {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GeneralUtils() {
    }

    /**
     * Stores the category an ad or deep link named, for the ad landing screen.
     */
    public static void setSelectedAdCategoryId(Context context, int categoryId) {
        // apply() writes to disk in the background, but the getter sees the new value at once.
        context.getSharedPreferences(SharedPreferenceKeys.GENERAL_KEY, Context.MODE_PRIVATE)
                .edit()
                .putInt(SharedPreferenceKeys.SELECTED_AD_CATEGORY_ID, categoryId)
                .apply();
    }

    /**
     * The stored ad category, or -1 when none was stored.
     */
    public static int getSelectedAdCategoryId(Context context) {
        // -1 when nothing was stored.
        return context.getSharedPreferences(SharedPreferenceKeys.GENERAL_KEY, Context.MODE_PRIVATE)
                .getInt(SharedPreferenceKeys.SELECTED_AD_CATEGORY_ID, -1);
    }
}
