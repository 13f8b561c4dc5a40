/*
 * Picks a ButtonSettings value for a delivery or pickup screen from a country code, a numeric
 * print service id and, optionally, a store. Delivery depends only on the country code. Pickup
 * first switches on the print service id. Ids 2, 7, 13 and 45 pass to private helpers that read
 * the store's retailerId, name or storeType. Ids with no case fall back to a choice by country.
 * Nothing is cached or shared, so calls can come in any order.
 */
package com.zenvatia.printicularandroid.settings

import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import java.util.Locale

object ButtonResolver
{
    private const val COUNTRY_CODE_NZ = "NZ"
    private const val COUNTRY_CODE_GB = "GB"
    private const val COUNTRY_CODE_US = "US"

    private const val DR = "DR"

    private const val TEDS = "TEDS"
    private const val TEDS_PHOTO = "tedsphoto"

    private const val LOBLAWS = "loblaws"
    private const val STAPLES = "staples"
    private const val FUJI_FILM_CA = "fujifilmca"
    private const val GETPIX_CA = "getpixca"

    private const val NAVARRO = "NAVARRO"

    // The country code is compared ignoring case, so "nz" and "NZ" both give NZ_DELIVERY. Any
    // other code, including an empty one, gives DEFAULT_DELIVERY.
    fun getDeliverySettings(
            countryCode: String
    ): ButtonSettings
    {
        return when
        {
            COUNTRY_CODE_NZ.equals(countryCode, true) -> //New Zealand Settings
                ButtonSettings.NZ_DELIVERY
            else                                      -> //Default Delivery Settings
                ButtonSettings.DEFAULT_DELIVERY
        }
    }

    // The store defaults to null, and every helper treats a null store as a non-match. For
    // example, id 2 with no store gives WALGREENS, and id 45 with no store gives KIOSK.
    fun getPickupSettings(
            countryCode: String,
            printServiceId: Int,
            store: IStore? = null
    ): ButtonSettings = when
    (printServiceId)
    {
        23 -> //CVS Settings
            ButtonSettings.CVS
        2  -> //Walgreens Settings
            getWalgreensSettings(store)
        1  -> //Warehouse Settings
            ButtonSettings.WAREHOUSE
        18 -> //Bartell Settings
            ButtonSettings.BARTELL
        20 -> //Sams Club Settings
            ButtonSettings.SAMSCLUB
        26 -> //Africa Fuji Film Settings
            ButtonSettings.FUJI_AFRICA
        14 -> //EUR Fuji Film Settings
            ButtonSettings.FUJI_UK
        45 -> //WhiteLabel GetPix Settings
            getGetPixSettings(store)
        59 -> //Super Farmacia Settings
            ButtonSettings.SUPER_FARMACIA
        34 -> //Kitamura Settings
            ButtonSettings.KITAMURA
        24 -> //Foto First Settings
            ButtonSettings.FOTOFIRST
        68 -> //Henry's Settings
            ButtonSettings.HENRYS_CA
        70 ->
            //Kinney Drugs
            ButtonSettings.KINNEY_DRUGS
        7  ->
            //Kodak
            getKodakSettings(store, countryCode)
        13 ->
            //Independents
            getIndependentsSettings(store)
        else                                       -> when
        {
            // Reached only for ids with no case above, so id 99 with "gb" gives GB_PICKUP and with
            // "FR" gives DEFAULT_PICKUP.
            COUNTRY_CODE_GB.equals(countryCode, true) -> //Default UK Settings
                ButtonSettings.GB_PICKUP
            else                                      -> //Default Pickup Settings
                ButtonSettings.DEFAULT_PICKUP
        }
    }

    // The retailerId must equal "DR" with matching case, because ignoreCase is false. A null store
    // or retailerId, or "dr", gives WALGREENS.
    private fun getWalgreensSettings(
            store: IStore?
    ): ButtonSettings = if (store?.retailerId.equals(DR, false)) //Duane Reade
        ButtonSettings.DUANE_READE
    else                                                          //Default Walgreens Settings
        ButtonSettings.WALGREENS

    // The store name is checked only when the country is US, compared ignoring case. Outside the
    // US the result is DEFAULT_PICKUP whatever the store.
    private fun getKodakSettings(
            store: IStore?,
            countryCode: String
    ): ButtonSettings =
            if (COUNTRY_CODE_US.equals(countryCode, true))
            {
                // The contains check is case-sensitive, so a name holding "Navarro" rather than
                // "NAVARRO" gives CVS.
                if (store?.name?.contains(NAVARRO) == true) //NAVARRO Specific Settings
                    ButtonSettings.NAVARRO
                else                                         //Default US Settings
                    ButtonSettings.CVS
            }
            else
            {
                //Default Pickup Settings
                ButtonSettings.DEFAULT_PICKUP
            }

    // A storeType holding "TEDS", matched with case, gives TEDS. A null store or storeType gives
    // DEFAULT_PICKUP.
    private fun getIndependentsSettings(
            store: IStore?
    ): ButtonSettings =
            //TEDS store type, or the TEDS_PHOTO app
            if (store?.storeType?.contains(TEDS) == true || TEDS_PHOTO.equals("photomailjoy", true))
                ButtonSettings.TEDS
            else                                                                                     //Default Pickup Settings
                ButtonSettings.DEFAULT_PICKUP

    private fun getGetPixSettings(
            store: IStore?
    ): ButtonSettings
    {
        return if (null != store?.storeType)
        {
            // The storeType is lowercased so that it can match the lowercase constants. For
            // example, "GetPixCA" becomes "getpixca" and gives GETPIX.
            val storeType = store.storeType.orEmpty().lowercase(Locale.getDefault())
            when
            {
                // The first match wins, so a storeType holding both "staples" and "loblaws" gives
                // STAPLES.
                storeType.contains(STAPLES)      -> ButtonSettings.STAPLES
                storeType.contains(LOBLAWS)      -> ButtonSettings.LOBLAWS
                storeType.contains(FUJI_FILM_CA) -> ButtonSettings.FUJI_CA
                storeType.contains(GETPIX_CA)    -> ButtonSettings.GETPIX
                else                             -> ButtonSettings.KIOSK
            }
        }
        else
        {
            ButtonSettings.KIOSK
        }
    }
}
