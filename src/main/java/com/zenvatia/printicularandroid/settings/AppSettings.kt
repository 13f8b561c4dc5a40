/*
 * Keeps switches that vary by country as functions over CountrySettings.
 */
package com.zenvatia.printicularandroid.settings

/**
 * App behaviour that depends on the country.
 */
object AppSettings {

    /**
     * Every supported country starts on a category screen.
     */
    fun isCategoryScreenEnabled(country: CountrySettings): Boolean = when (country) {
        // With no else branch, a new CountrySettings value stops this from compiling until it is
        // handled here.
        CountrySettings.UNITED_STATES_OF_AMERICA, CountrySettings.EUROPE -> true
    }
}
