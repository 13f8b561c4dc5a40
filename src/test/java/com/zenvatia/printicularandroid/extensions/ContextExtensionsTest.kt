/*
 * Checks the Context extensions in a Robolectric application context. They store and read country
 * preferences, map a country code to CountrySettings, build search keywords and translate category
 * names. Each test starts with nothing stored, so the first reads in each test show the defaults.
 */
package com.zenvatia.printicularandroid.extensions

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenvatia.printicularandroid.settings.CountrySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContextExtensionsTest
{
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun countryCodePreferencesPreferTheSelectionOnlyWhenFlagged()
    {
        // Nothing is stored yet, so there is no country code.
        assertNull(context.getCountryCode())
        context.setUsersCountryCode("US")
        context.setSelectedCountryCode("FR")
        // The has-selected flag is still unset, so the user's code wins over the selected FR.
        assertEquals("US", context.getCountryCode())

        // Once the flag is set, the selected code takes over.
        context.setHasSelectedCountry(true)
        assertTrue(context.hasSelectedCountry())
        assertEquals("FR", context.getCountryCode())

        context.setSelectedCountryCode(null)
        // With the flag set and the selection cleared, the result is null. It does not fall back
        // to the user's US, which is still stored.
        assertNull(context.getCountryCode())
        assertEquals("US", context.getUsersCountryCode())
    }

    @Test
    fun currentCountryMapsEuropeanCodesAndDefaultsToTheUs()
    {
        assertEquals(CountrySettings.UNITED_STATES_OF_AMERICA, context.getCurrentCountry())
        // Lower-case de still maps to Europe, and EU itself counts. JP falls back to the US
        // settings, the same as no code at all.
        context.setUsersCountryCode("de")
        assertEquals(CountrySettings.EUROPE, context.getCurrentCountry())
        context.setUsersCountryCode("EU")
        assertEquals(CountrySettings.EUROPE, context.getCurrentCountry())
        context.setUsersCountryCode("JP")
        assertEquals(CountrySettings.UNITED_STATES_OF_AMERICA, context.getCurrentCountry())
    }

    @Test
    fun polishAndSwedishCodesGetTheEuropeanSettings()
    {
        context.setUsersCountryCode("PL")
        assertEquals(CountrySettings.EUROPE, context.getCurrentCountry())
        context.setUsersCountryCode("se")
        assertEquals(CountrySettings.EUROPE, context.getCurrentCountry())
    }

    @Test
    fun searchKeywordsCarryTheCountryCode()
    {
        // With no stored code the keyword gets US appended. An Italian code turns into EU, not IT.
        assertEquals("shop US", context.getSearchKeywordWithCountryCode("shop"))
        context.setUsersCountryCode("IT")
        assertEquals("shop EU", context.getSearchKeywordWithCountryCode("shop"))
        // The postal-code form joins the mapped country and the postal code as key:value pairs
        // separated by a bar.
        assertEquals("country:EU|postal_code:G2K2S3", context.getPostalCodeSearchKeywordWithCountryCode("G2K2S3"))
    }

    @Test
    fun categoryNamesAreTranslatedOnExactMatchOnly()
    {
        assertEquals("Photo Mugs", context.getCategoryName("Photo Mug"))
        assertEquals("Retro Prints", context.getCategoryName("Instax-style"))
        assertEquals("Canvas", context.getCategoryName("Canvases"))
        // The names differ only in case, so there is no match and the name comes back unchanged.
        assertEquals("photo mug", context.getCategoryName("photo mug"))
    }

    @Test
    fun anApplicationIsAlwaysAvailable()
    {
        assertTrue(context.isAvailable())
        // isAvailable can be called on a null receiver and gives false. The application context
        // has no activity behind it, so getActivity gives null.
        assertFalse((null as Context?).isAvailable())
        assertNull(context.getActivity())
    }
}
