/*
 * Each constant pairs a drawable for the tab icon with a string for its name. entries keeps
 * declaration order, so any list built from it starts with LOCAL and ends with WALL_ART.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * The photo sources the picker shows as tabs, each with its tab icon and display name.
 */
enum class EnumSourceType(@DrawableRes val icRes: Int, @StringRes val nameRes: Int) {
    LOCAL(R.drawable.ic_source_local, R.string.source_name_local),
    FACEBOOK(R.drawable.ic_source_facebook, R.string.source_name_facebook),
    INSTAGRAM(R.drawable.ic_source_instagram, R.string.source_name_instagram),
    GOOGLE_PHOTOS(R.drawable.ic_source_google_photos, R.string.source_name_google_photos),
    WALL_ART(R.drawable.ic_source_wall_art, R.string.source_name_wall_art)
}
