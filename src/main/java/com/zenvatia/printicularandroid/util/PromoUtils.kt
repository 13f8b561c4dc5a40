/*
 * Decides whether a promo runs now and where the user is, and whether its coupon is the one
 * already stored. Dates are tried against several patterns in the promo's time zone.
 */
package com.zenvatia.printicularandroid.util

import android.content.Context
import android.content.SharedPreferences
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PromoUtils {

    /**
     * A promo is active from its start date to its end date (in its time zone; a missing or
     * unreadable date leaves that side open) and in the user's country when it lists territories.
     */
    fun isActive(promo: Content, context: Context): Boolean {
        val now = Date()
        // A promo without a time zone uses UTC.
        val timeZone = TimeZone.getTimeZone(promo.timeZone ?: "UTC")
        val start = parseDate(promo.startDate, timeZone)
        val end = parseDate(promo.endDate, timeZone)
        // && binds tighter than ||, so the promo is off when it has not started or has ended; at
        // exactly the start instant it is already on.
        if (start != null && now.before(start) || end != null && now.after(end)) {
            return false
        }
        val territories = promo.contentTerritories
        // No territories means every country.
        if (territories.isNullOrEmpty()) {
            return true
        }
        // Falls back to the current country when no country code is available.
        val countryCode = context.getCountryCode() ?: context.getCurrentCountry().countryInfo.countryCode
        return territories.any { it.countryCode.equals(countryCode, ignoreCase = true) }
    }

    /**
     * True when the promo's coupon is the coupon already stored in these preferences.
     */
    fun checkSharedPreferencesIfCouponIsPresent(sharedPreferences: SharedPreferences, promo: Content): Boolean {
        // No coupon, or no stored coupon, gives false.
        val couponCode = promo.contentData?.couponCode ?: return false
        return couponCode.equals(sharedPreferences.getString(SharedPreferenceKeys.PROMO_COUPON_KEY, null), ignoreCase = true)
    }

    private fun parseDate(date: String?, timeZone: TimeZone): Date? {
        if (date.isNullOrBlank()) {
            return null
        }
        // The first pattern that parses wins. The patterns run from longest to shortest because a
        // parse can succeed on just the start of the string: a date-only string fails the three
        // time patterns and is read by the last as midnight.
        for (pattern in DATE_PATTERNS) {
            // Patterns without an offset are read in the promo's time zone; an offset in the
            // string takes precedence.
            val format = SimpleDateFormat(pattern, Locale.US).apply { this.timeZone = timeZone }
            try {
                return format.parse(date)
            } catch (ignored: ParseException) {
            }
        }
        return null
    }

    private companion object {
        val DATE_PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")
    }
}
