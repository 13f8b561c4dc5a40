/*
 * Plain constants, one per region, matching CountryInfo's US and EUR entries.
 */
package com.zenvatia.printicularandroid.settings

/**
 * The currency setup of a supported region.
 */
enum class CurrencySettings
{
    US,
    EUR
}
