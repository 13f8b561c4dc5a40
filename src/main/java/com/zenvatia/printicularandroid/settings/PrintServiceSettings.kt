/*
 * Holds the five required print service values as a data class with value equality, keeping every
 * interface default.
 */
package com.zenvatia.printicularandroid.settings

data class PrintServiceSettings(
        override val isSingleRetailer: Boolean,
        override val isPickupAvailable: Boolean,
        override val preferredPickupPrintServiceId: Int?,
        override val isDeliveryAvailable: Boolean,
        override val deliveryPrintServiceId: Int?
) : IPrintServiceSettings
