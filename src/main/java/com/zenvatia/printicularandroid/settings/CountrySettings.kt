/*
 * Each constant bundles a CountryInfo, a CurrencySettings and the default print service settings
 * for one region. Both regions offer delivery with no pickup and no preferred pickup service, and
 * they differ only in the delivery print service id, 21 or 5.
 */
package com.zenvatia.printicularandroid.settings

enum class CountrySettings(
        override val countryInfo: CountryInfo,
        override val currencySettings: CurrencySettings,
        override val defaultPrintServiceSettings: IPrintServiceSettings
) : ICountrySettings
{
    UNITED_STATES_OF_AMERICA(CountryInfo.US, CurrencySettings.US,
                             PrintServiceSettings(isSingleRetailer = false,
                                                  isPickupAvailable = false,
                                                  preferredPickupPrintServiceId = null,
                                                  isDeliveryAvailable = true,
                                                  deliveryPrintServiceId = 21)),
    EUROPE(CountryInfo.EUR, CurrencySettings.EUR,
           PrintServiceSettings(isSingleRetailer = false,
                                isPickupAvailable = false,
                                preferredPickupPrintServiceId = null,
                                isDeliveryAvailable = true,
                                deliveryPrintServiceId = 5));

    companion object
    {
        // The getter returns UNITED_STATES_OF_AMERICA on every read.
        val defaultCountryEnum get() = UNITED_STATES_OF_AMERICA
    }
}
