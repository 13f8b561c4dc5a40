/*
 * Describes what a print service offers. Implementers must supply the five pickup and delivery
 * members without defaults. All other members default to null, false or a fixed list of category
 * ids unless they are overridden.
 */
package com.zenvatia.printicularandroid.settings

interface IPrintServiceSettings
{
    //region - Properties
    val isSingleRetailer: Boolean

    val isPickupAvailable: Boolean

    val preferredPickupPrintServiceId: Int?

    val isDeliveryAvailable: Boolean

    val deliveryPrintServiceId: Int?

    val retailerIds: String? get() = null

    val allergenUrl: String? get() = null

    fun displayPrice(): Boolean = false

    // The getter builds a new list on each read, so changing one result does not affect the next
    // read.
    val availableProductCategoryId: List<Int> get() = arrayListOf(11, 18, 15, 2, 5, 22, 47, 51, 10, 3, 19, 25, 20, 50, 70, 56, 58, 57, 55, 60, 59, 27, 45, 44, 42, 43, 26)

    val isOnlyIncludingProvidedListEnabled: Boolean get() = false

    val isUserAddressRequired: Boolean get() = false

    val isUserAddressLineTwoRequired: Boolean get() = false

    val isLastNameRequired: Boolean get() = false
    //endregion
}
