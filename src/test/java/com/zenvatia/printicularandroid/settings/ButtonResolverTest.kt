/*
 * Plain JUnit tests of ButtonResolver, which maps a country code, a numeric service id and an
 * optional Store to a ButtonSettings entry. The service id is looked at first. Some ids then
 * refine the result by a store field (retailerId, name or storeType), some by the country, and
 * anything unmatched falls back to a country default. The cases also fix which comparisons ignore
 * case and which do not.
 */
package com.zenvatia.printicularandroid.settings

import com.galvaren.printicularsdk.model.jsonapi.Store
import org.junit.Assert.assertEquals
import org.junit.Test

class ButtonResolverTest
{
    // Builds a Store with only the fields a case needs; all the others stay null.
    private fun store(name: String? = null, retailerId: String? = null, storeType: String? = null) =
            Store(name, retailerId, storeType)

    @Test
    fun pickupSettingsFollowTheServiceIdThenTheCountry()
    {
        // Known ids win over the country, so id 1 with "NZ" still gives WAREHOUSE. An unknown id
        // such as 999 falls back to the country, and lower-case "gb" still matches GB_PICKUP.
        assertEquals(ButtonSettings.CVS, ButtonResolver.getPickupSettings("US", 23))
        assertEquals(ButtonSettings.WAREHOUSE, ButtonResolver.getPickupSettings("NZ", 1))
        assertEquals(ButtonSettings.KINNEY_DRUGS, ButtonResolver.getPickupSettings("US", 70))
        assertEquals(ButtonSettings.GB_PICKUP, ButtonResolver.getPickupSettings("gb", 999))
        assertEquals(ButtonSettings.DEFAULT_PICKUP, ButtonResolver.getPickupSettings("NZ", 999))
    }

    @Test
    fun deliverySettingsMatchNewZealandIgnoringCase()
    {
        // "nz" matches New Zealand, so this country comparison ignores case; any other code gets
        // DEFAULT_DELIVERY.
        assertEquals(ButtonSettings.NZ_DELIVERY, ButtonResolver.getDeliverySettings("nz"))
        assertEquals(ButtonSettings.DEFAULT_DELIVERY, ButtonResolver.getDeliverySettings("GB"))
    }

    @Test
    fun walgreensGivesDuaneReadeOnlyForTheExactRetailerId()
    {
        // For id 2, only the exact retailerId "DR" gives DUANE_READE; "dr" or no store at all
        // keeps WALGREENS.
        assertEquals(ButtonSettings.DUANE_READE, ButtonResolver.getPickupSettings("US", 2, store(retailerId = "DR")))
        assertEquals(ButtonSettings.WALGREENS, ButtonResolver.getPickupSettings("US", 2, store(retailerId = "dr")))
        assertEquals(ButtonSettings.WALGREENS, ButtonResolver.getPickupSettings("US", 2, null))
    }

    @Test
    fun kodakDependsOnTheCountryAndTheStoreName()
    {
        // Id 7 in the US, with the country in either case, gives NAVARRO only for the upper-case
        // store name and CVS otherwise. Outside the US it gives DEFAULT_PICKUP even for a NAVARRO
        // store.
        assertEquals(ButtonSettings.NAVARRO, ButtonResolver.getPickupSettings("us", 7, store(name = "NAVARRO 12")))
        assertEquals(ButtonSettings.CVS, ButtonResolver.getPickupSettings("US", 7, store(name = "Navarro 12")))
        assertEquals(ButtonSettings.CVS, ButtonResolver.getPickupSettings("US", 7, null))
        assertEquals(ButtonSettings.DEFAULT_PICKUP, ButtonResolver.getPickupSettings("GB", 7, store(name = "NAVARRO")))
    }

    @Test
    fun independentsGiveTedsForATedsStoreType()
    {
        // "TEDS-AU" matches but "teds" does not, so this storeType check is case-sensitive; with
        // no store the result is DEFAULT_PICKUP.
        assertEquals(ButtonSettings.TEDS, ButtonResolver.getPickupSettings("AU", 13, store(storeType = "TEDS-AU")))
        assertEquals(ButtonSettings.DEFAULT_PICKUP, ButtonResolver.getPickupSettings("AU", 13, store(storeType = "teds")))
        assertEquals(ButtonSettings.DEFAULT_PICKUP, ButtonResolver.getPickupSettings("AU", 13, null))
    }

    @Test
    fun getPixTakesTheFirstMatchingStoreTypeIgnoringCase()
    {
        // "Loblaws-Staples-CA" contains both names but gives STAPLES, so Staples is checked first.
        // "getpixca" shows these matches ignore case, and an unmatched or null storeType gives
        // KIOSK.
        assertEquals(ButtonSettings.STAPLES, ButtonResolver.getPickupSettings("CA", 45, store(storeType = "Loblaws-Staples-CA")))
        assertEquals(ButtonSettings.LOBLAWS, ButtonResolver.getPickupSettings("CA", 45, store(storeType = "LOBLAWS")))
        assertEquals(ButtonSettings.FUJI_CA, ButtonResolver.getPickupSettings("CA", 45, store(storeType = "FujifilmCA")))
        assertEquals(ButtonSettings.GETPIX, ButtonResolver.getPickupSettings("CA", 45, store(storeType = "getpixca")))
        assertEquals(ButtonSettings.KIOSK, ButtonResolver.getPickupSettings("CA", 45, store(storeType = "pharmacy")))
        assertEquals(ButtonSettings.KIOSK, ButtonResolver.getPickupSettings("CA", 45, store()))
    }
}
