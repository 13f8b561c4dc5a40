/*
 * Works out an upper-case country code from telephony and the locale, stores it with
 * setUsersCountryCode and returns it to the caller.
 */
package com.zenvatia.printicularandroid.screen.splashactivity.model

import android.content.Context
import android.telephony.TelephonyManager
import com.zenvatia.printicularandroid.extensions.setUsersCountryCode
import java.util.Locale

/**
 * Saves the user's country: the SIM's country, else the network's, else the device locale's.
 */
class CountryInfoSaver(context: Context) {
    /**
     * The application context is held, so a saver built from an activity keeps no reference to
     * that activity.
     */
    private val context = context.applicationContext

    fun saveCountryCode(): String? {
        // The cast is nullable, so with no telephony service both telephony entries are null and
        // the locale decides.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val countryCode = listOf(
            telephonyManager?.simCountryIso,
            telephonyManager?.networkCountryIso,
            Locale.getDefault().country
        ).firstOrNull { !it.isNullOrBlank() }?.uppercase(Locale.ROOT)
        // Stored even when null, which happens only when SIM, network and locale are all blank.
        context.setUsersCountryCode(countryCode)
        return countryCode
    }
}
