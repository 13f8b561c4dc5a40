/*
 * Pairs each supported region with the code stored for it and a name resource.
 */
package com.zenvatia.printicularandroid.settings

import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * A region's country code and the string resource of its name.
 */
enum class CountryInfo(val countryCode: String, @StringRes val countryStringId: Int)
{
    US("US", R.string.country_united_states),
    /**
     * The Europe entry's code is EU, a region rather than a single country.
     */
    EUR("EU", R.string.country_europe)
}
