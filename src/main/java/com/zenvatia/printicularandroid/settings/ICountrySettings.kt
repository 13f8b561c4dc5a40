/*
 * Each region supplies these three settings; the interface declares getters only.
 */
package com.zenvatia.printicularandroid.settings

/**
 * What a supported region provides: its country, currency and default print service settings.
 */
interface ICountrySettings
{
    val countryInfo: CountryInfo

    val currencySettings: CurrencySettings

    val defaultPrintServiceSettings: IPrintServiceSettings
}
