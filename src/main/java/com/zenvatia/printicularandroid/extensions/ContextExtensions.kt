package com.zenvatia.printicularandroid.extensions

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.settings.CountrySettings

/**
 * Checks if this context is able to be used at the moment
 * An [Application] is always available, a [FragmentActivity] or [Activity] is available when it is neither
 * destroyed nor finishing, and any other context is available when it is not null.
 *
 * @return whether the context is available
 */
fun Context?.isAvailable(): Boolean {
    // A null receiver falls through to the else branch and yields false; an Application is never
    // checked for finishing or destroyed state.
    return when {
        this is Application -> true
        this is FragmentActivity -> !isDestroyed && !isFinishing
        this is Activity -> !isDestroyed && !isFinishing
        else -> this != null
    }
}

/**
 * Translate a given [String] to a human-readable value which then can be used in the UI.
 *
 * @param categoryName Translates a given `String` to a human-readable value which then can be used in the UI.
 * @return a human-readable value
 */
fun Context.getCategoryName(categoryName: String): String {
    // Matching is exact and case-sensitive, with singular and plural forms mapped to the same
    // string; any unlisted name is returned unchanged.
    return when (categoryName) {
        "Coaster", "Coasters" -> getString(R.string.product_category_coaster)

        "Wall Decor", "Wall Decors" -> getString(R.string.product_category_wall_decor)

        "Floating Frame", "Floating Frames" -> getString(R.string.product_category_floating_frame)

        "Keepsake", "Keepsakes" -> getString(R.string.product_category_keepsakes)

        "Calendar", "Calendars" -> getString(R.string.product_category_calendar)

        "Glass Stein", "Glass Steins" -> getString(R.string.product_category_glass_stein)

        "Photo Print", "Photo Prints" -> getString(R.string.product_category_photo_prints)

        "Photo Book", "Photo Books" -> getString(R.string.product_category_photo_books)

        "Photo Mug", "Photo Mugs" -> getString(R.string.product_category_mugs)

        "Poster", "Posters" -> getString(R.string.product_category_poster)

        "Card", "Cards" -> getString(R.string.product_category_card)

        "Instax-Style", "Instax-style" -> getString(R.string.product_category_retro_prints)

        "Magnet", "Magnets" -> getString(R.string.product_category_magnets)

        "Ornament", "Ornaments" -> getString(R.string.product_category_bamboo_ornaments)

        "Print Panel", "Print Panels" -> getString(R.string.product_category_print_panel)

        "Puzzle", "Puzzles" -> getString(R.string.product_category_puzzle)

        "Canvas", "Canvases" -> getString(R.string.product_category_canvas)

        else -> categoryName
    }
}

/**
 * Set and save the given country code
 *
 * @param countryCode the country
 */
fun Context.setUsersCountryCode(countryCode: String?) {
    // All country settings share this one preferences file. Passing null removes the key, so
    // getUsersCountryCode then returns null. apply() updates the in-memory values at once, so a
    // read straight after sees the new code.
    getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        .edit()
        .putString("Country", countryCode)
        .apply()
}

/**
 * Gets the User's country code
 *
 * @return the User's country code
 */
fun Context.getUsersCountryCode(): String? {
    return getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        .getString("Country", null)
}


/**
 * Set and save the given country code the user selected
 *
 * @param countryCode selected the country code
 */
fun Context.setSelectedCountryCode(countryCode: String?) {
    getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        .edit()
        .putString("SelectedCountry", countryCode)
        .apply()
}

/**
 * Gets the user's selected country code
 *
 * @return the selected country code
 */
fun Context.getSelectedCountryCode(): String? {
    return getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        .getString("SelectedCountry", null)
}


/**
 * Gets if the user has selected a country
 *
 * @return if the user has selected a country is true, otherwise false
 */
fun Context.hasSelectedCountry(): Boolean {
    return getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        .getBoolean("HasSelectedCountry", false)
}

/**
 * Sets if the user has selected a country
 *
 * @param hasSelectedCountry user has set their country
 */
fun Context.setHasSelectedCountry(hasSelectedCountry: Boolean) {
    // This flag is stored apart from "SelectedCountry"; setSelectedCountryCode does not set it, so
    // both must be written for a selection to take effect in getCountryCode.
    getSharedPreferences("com.galvaren.photomailjoy.userdetails", Context.MODE_PRIVATE)
        .edit()
        .putBoolean(
            "HasSelectedCountry",
            hasSelectedCountry
        )
        .apply()
}


/**
 * Selected country if it has been set by the user, otherwise the users default country is returned
 * will return null if neither are set
 *
 * @return the country code
 */
fun Context.getCountryCode(): String? {
    // The flag alone picks the branch: if it is true but no selected code was saved, this returns
    // null rather than falling back to the user's default code.
    return if (hasSelectedCountry()) {
        getSelectedCountryCode()
    } else {
        getUsersCountryCode()
    }
}

/**
 * Gets the CountrySettings for the selected country, having priority over the
 * user's default country if they have selected one.
 *
 * @return the CountrySettings Enum for the Users country settings
 */
fun Context.getCurrentCountry(): CountrySettings {
    val countryCode = getCountryCode()
    return when {
        // Only a null code takes the default here; any other code goes through the lookup, which
        // has its own default.
        countryCode != null -> getCountrySettingsByCountryCode(countryCode)
        else -> CountrySettings.defaultCountryEnum
    }
}

/**
 * Get the search keyword combined with the Country Code
 * Example: "search_keyword CA"
 *
 * @param keyword any type of keyword to be searched
 * @return the search keyword along with the Country Code
 */
fun Context.getSearchKeywordWithCountryCode(keyword: String): String {
    val countryCode = getCurrentCountry().countryInfo.countryCode
    // "ROW" is compared ignoring case and adds no suffix; otherwise, for example, "shop" with CA
    // gives "shop CA".
    return if ("ROW".equals(
            countryCode,
            true
        )
    ) {
        keyword
    } else {
        "$keyword $countryCode"
    }
}

/**
 * Get the search keyword for the listview for the given country code.
 * Example: "country:CA|postal_code:G2K2S3"
 *
 * @param keyword any type of keyword to be searched
 * @return the search keyword compatible with the listview type
 */
fun Context.getPostalCodeSearchKeywordWithCountryCode(keyword: String): String {
    val countryCode = getCurrentCountry().countryInfo.countryCode
    return String.format(
        "country:%s|postal_code:%s",
        countryCode,
        keyword
    )
}

/**
 * Gets a [CountrySettings] for the given matching country code.
 * European country codes are mapped to the "EU" settings.
 * If one cannot be found, returns [CountrySettings.defaultCountryEnum]
 *
 * @param countryCode the country code
 *
 * @return a matching [CountrySettings] otherwise default country settings
 */
private fun getCountrySettingsByCountryCode(countryCode: String): CountrySettings {
    var checkingCountryCode = countryCode

    // The code is uppercased before the search in the space-separated list, so "de" and "DE" both
    // count as European and map to "EU".
    val isEuropeanCountry =
        if (checkingCountryCode.isNotEmpty()) "AL AD AM AT BY BE BA BG CH CY CZ DE DK EE ES FO FI FR GE GI GR HU HR IE IS IT LT LU LV MC MK MT NO NL PL PT RO RU SE SI SK SM TR UA VA".contains(
            checkingCountryCode.uppercase()
        )
        else false

    if (isEuropeanCountry) {
        checkingCountryCode = "EU"
    }

    var foundCountrySettings: CountrySettings? = null
    // Unlike the European check, this comparison is case-sensitive, and the first enum value with
    // an equal code wins.
    for (countrySettings in CountrySettings.values()) {
        if (countrySettings.countryInfo.countryCode == checkingCountryCode) {
            foundCountrySettings = countrySettings
            break
        }
    }

    // An unmatched code, including "EU" when no enum value carries it, falls back to
    // defaultCountryEnum.
    return foundCountrySettings ?: CountrySettings.defaultCountryEnum
}


/**
 * Only a context that is itself a ComponentActivity is returned; a wrapper around one yields null.
 */
fun Context.getActivity() : ComponentActivity? {
    return when(this) {
        is ComponentActivity -> this
        else -> null
    }
}
