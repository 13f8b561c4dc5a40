/*
 * Robolectric tests of PickupDeliveryBtnResolver, which picks a PickupDeliveryBtnSettings entry
 * from a service id, an optional Store and, for some ids, the user's country read through the
 * Context. Other tests cover the pickup country list, the country display names and the logo name
 * and pickup text color that each entry carries. The country test changes the stored country code
 * partway through, and the lookups after that read the new code.
 */
package com.zenvatia.printicularandroid.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.model.jsonapi.Store
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.setUsersCountryCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickupDeliveryBtnResolverTest
{
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsFollowTheServiceIdAndStore()
    {
        // For id 15, a store with retailerId "snappy" gives SNAPPY and no store gives TIMPSON. For
        // id 45, storeType "staples loblaws" gives STAPLES, and no store gives KIOSK.
        assertEquals(PickupDeliveryBtnSettings.TARGET, PickupDeliveryBtnResolver.getSettings(context, 17, null))
        assertEquals(PickupDeliveryBtnSettings.SNAPPY, PickupDeliveryBtnResolver.getSettings(context, 15, Store(null, "snappy", null)))
        assertEquals(PickupDeliveryBtnSettings.TIMPSON, PickupDeliveryBtnResolver.getSettings(context, 15, null))
        assertEquals(PickupDeliveryBtnSettings.DUANE_READE, PickupDeliveryBtnResolver.getSettings(context, 2, Store(null, "DR", null)))
        assertEquals(PickupDeliveryBtnSettings.TEDS, PickupDeliveryBtnResolver.getSettings(context, 13, Store(null, null, "TEDS")))
        assertEquals(PickupDeliveryBtnSettings.STAPLES, PickupDeliveryBtnResolver.getSettings(context, 45, Store(null, null, "staples loblaws")))
        assertEquals(PickupDeliveryBtnSettings.KIOSK, PickupDeliveryBtnResolver.getSettings(context, 45, null))
    }

    @Test
    fun kodakAndUnknownServicesUseTheCurrentCountry()
    {
        // No country stored: the default country, the US.
        assertEquals(PickupDeliveryBtnSettings.NAVARRO, PickupDeliveryBtnResolver.getSettings(context, 7, Store("NAVARRO", null, null)))
        // Without a NAVARRO store, id 7 in the US gives CVS, and an id the resolver does not know,
        // such as 99, gives DEFAULT.
        assertEquals(PickupDeliveryBtnSettings.CVS, PickupDeliveryBtnResolver.getSettings(context, 7, null))
        assertEquals(PickupDeliveryBtnSettings.DEFAULT, PickupDeliveryBtnResolver.getSettings(context, 99, null))

        // Once the stored country is "de", id 7 no longer picks NAVARRO, even for a NAVARRO store.
        context.setUsersCountryCode("de")
        assertEquals(PickupDeliveryBtnSettings.DEFAULT, PickupDeliveryBtnResolver.getSettings(context, 7, Store("NAVARRO", null, null)))
    }

    @Test
    fun noRegionOffersPickup()
    {
        // No pickup countries are returned, while getCountryNames maps every CountrySettings value
        // to its display name in declaration order.
        val countries = PickupDeliveryBtnResolver.getPickupCountries()
        assertTrue(countries.isEmpty())
        assertEquals(listOf("United States", "Europe"),
                     PickupDeliveryBtnResolver.getCountryNames(context, CountrySettings.values().toList()))
    }

    @Test
    fun logoNamesComeFromTheLogoDrawable()
    {
        // nameOfLogo is the name of the logo's drawable, so TIMPSON gives "max_photo", and entries
        // without a logo, KITAMURA among them, give "no_logo".
        assertEquals("walgreens", PickupDeliveryBtnSettings.WALGREENS.nameOfLogo)
        assertEquals("duane_reade", PickupDeliveryBtnSettings.DUANE_READE.nameOfLogo)
        assertEquals("max_photo", PickupDeliveryBtnSettings.TIMPSON.nameOfLogo)
        assertEquals("no_logo", PickupDeliveryBtnSettings.DEFAULT.nameOfLogo)
        assertEquals("no_logo", PickupDeliveryBtnSettings.KITAMURA.nameOfLogo)
        // The pickup text color is set per entry: white for WALGREENS, black for TEDS.
        assertEquals(R.color.material_light_white, PickupDeliveryBtnSettings.WALGREENS.pickupTextColorRes)
        assertEquals(R.color.material_light_black, PickupDeliveryBtnSettings.TEDS.pickupTextColorRes)
    }
}
