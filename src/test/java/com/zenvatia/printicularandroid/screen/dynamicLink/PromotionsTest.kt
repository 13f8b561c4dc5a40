package com.zenvatia.printicularandroid.screen.dynamicLink

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.StandInServer
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.dynamicLink.presenter.DynamicLinkPresenter
import com.zenvatia.printicularandroid.screen.splashactivity.view.SplashActivityKotlin
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity
import com.zenvatia.printicularandroid.screen.zoomedcart.ZoomedCartActivity
import com.zenvatia.printicularandroid.util.SharedPreferenceKeys
import com.zenvatia.printicularandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromotionsTest {
    @get:Rule
    val server = StandInServer()

    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
    /**
     * An anonymous subclass gives a PendingDynamicLinkData with a fixed link, in the form the
     * screens' onSuccess receives it.
     */
    private val link = object : PendingDynamicLinkData("https://printicular.example/?promotion_id=1", 0, 0L, null) {}

    /**
     * Title of the one promo dialog showing, or null when none is showing or more than one is.
     */
    private fun shownPromoTitle(): String? = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .map { (it as MaterialDialog).customView!!.findViewById<TextView>(R.id.tv_promo_title).text.toString() }
        .singleOrNull()

    init {
        // The order outlives a test: each starts with a new one.
        PrinticularApplication.printicularOrder = PrinticularOrder()
    }

    @Test
    fun aLauncherLinkNamingAPromotionShowsItsDialogOnTheCategoryGrid() {
        // Frames come as the clock moves: the splash cancels every draw while it is shown.
        ShadowChoreographer.setPaused(true)
        val opened = Intent(Intent.ACTION_VIEW, Uri.parse("printicular://promo?promotion_id=1")).setPackage(app.packageName)
        // The promo scheme resolves to the splash screen through the manifest.
        assertEquals(SplashActivityKotlin::class.java.name, app.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
        Robolectric.buildActivity(SplashActivityKotlin::class.java, opened).setup()
        // The splash hands on by starting the next screen, and that intent is used to build the
        // grid.
        waitFor { shadowOf(app as Application).peekNextStartedActivity() != null }
        Robolectric.buildActivity(ChooseCategory2Activity::class.java, shadowOf(app as Application).nextStartedActivity).setup()
        waitFor { shownPromoTitle() != null }
        assertEquals("20% off prints", shownPromoTitle())
        // The loaded content stays in the order, and the flag is cleared once the dialog shows.
        assertEquals("1", PrinticularApplication.printicularOrder.content.id)
        assertFalse(PrinticularApplication.printicularOrder.shouldShowPromoDialog)
    }

    @Test
    fun aPromotionArrivingWhileTheScreenIsPausedShowsWhenItResumes() {
        val grid = Robolectric.buildActivity(ChooseCategory2Activity::class.java).setup().pause()
        app.onDeepLink("1")
        // The flag is set once the content loads, but the paused grid shows nothing.
        waitFor { PrinticularApplication.printicularOrder.shouldShowPromoDialog }
        assertNull(shownPromoTitle())
        grid.resume()
        // Resuming shows the waiting dialog straight away, with no further wait.
        assertEquals("20% off prints", shownPromoTitle())
    }

    @Test
    fun aRedirectingPromotionOnTheProductSelectionShowsOnTheFirstScreen() {
        val selection = Robolectric.buildActivity(TabbedProductSelectionActivity::class.java).setup().get()
        app.onDeepLink("1")
        // The product selection does not show the dialog itself; it finishes and starts
        // AddPhotosActivity.
        waitFor { selection.isFinishing }
        assertNull(shownPromoTitle())
        val firstScreen = shadowOf(app as Application).nextStartedActivity
        assertEquals(AddPhotosActivity::class.java.name, firstScreen.component!!.className)
        Robolectric.buildActivity(AddPhotosActivity::class.java, firstScreen).setup()
        assertEquals("20% off prints", shownPromoTitle())
        // Showing the dialog on setup clears the flag.
        assertFalse(PrinticularApplication.printicularOrder.shouldShowPromoDialog)
    }

    @Test
    fun aPromotionWhoseMinimumTheCartDoesNotMeetShowsNoDialog() {
        Robolectric.buildActivity(ChooseCategory2Activity::class.java).setup()
        app.onDeepLink("2")
        // Promotion 2 loads into the order, but the cart misses its minimum, so no dialog appears.
        waitFor { PrinticularApplication.printicularOrder.content?.id == "2" }
        assertNull(shownPromoTitle())
    }

    @Test
    fun contentIsOfferedUnlessItsCouponIsStoredAndWaitsWhileNoScreenListens() {
        val shown = mutableListOf<String>()
        val view = object : DynamicLinkContract.View {
            override fun showPromoDialog(content: Content, isOnFirstScreen: Boolean) {
                shown += content.id
            }
        }
        val order = PrinticularOrder()
        BaseActivityKotlin.sPrinticularOrder = order
        // The presenter works on this order, which is also set as BaseActivityKotlin's static
        // order.
        val presenter = DynamicLinkPresenter(order, AnalyticsTracker(), PrinticularSDK.shared(app))
        val prefs = app.getSharedPreferences(SharedPreferenceKeys.PROMO_COUPON_KEY, Context.MODE_PRIVATE)

        presenter.subscribe(view)
        // With a coupon stored under PROMO_COUPON_KEY the promo still loads, but the view is never
        // called and the flag stays false.
        prefs.edit().putString(SharedPreferenceKeys.PROMO_COUPON_KEY, "SPRING20").commit()
        presenter.getContent("1", true, prefs)
        waitFor { order.hasLoadedPromo }
        assertEquals(emptyList<String>(), shown)
        assertFalse(order.shouldShowPromoDialog)

        prefs.edit().clear().commit()
        presenter.unsubscribe()
        // With the coupon cleared and no view subscribed, the content loads and the flag waits for
        // a later screen, yet nothing is shown.
        presenter.getContent("1", true, prefs)
        waitFor { order.shouldShowPromoDialog }
        assertEquals(emptyList<String>(), shown)

        // hasLoadedPromo is reset so the third load can be awaited by it turning true again.
        order.hasLoadedPromo = false
        presenter.subscribe(view)
        presenter.getContent("1", true, prefs)
        waitFor { order.hasLoadedPromo }
        // With a view subscribed and no coupon, the view receives content 1.
        assertEquals(listOf("1"), shown)
        assertEquals("1", order.content.id)
    }

    @Test
    fun aDynamicLinkPromoShowsOnAddPhotosAndRedirectsThereFromOtherScreens() {
        PrinticularApplication.printicularOrder = PrinticularOrder().apply { orderItems += OrderItem(photo("https://x/a.jpg")) }
        val cart = Robolectric.buildActivity(ZoomedCartActivity::class.java).setup().get()
        // On the cart, a dynamic link sets the flag, finishes the cart and starts
        // AddPhotosActivity without showing a dialog.
        cart.onSuccess(link)
        waitFor { cart.isFinishing }
        assertTrue(PrinticularApplication.printicularOrder.shouldShowPromoDialog)
        assertEquals(AddPhotosActivity::class.java.name, shadowOf(app as Application).nextStartedActivity.component!!.className)
        assertNull(shownPromoTitle())

        val addPhotos = Robolectric.buildActivity(AddPhotosActivity::class.java).setup().get()
        // On AddPhotosActivity the same link shows the dialog and stores the clicked link in the
        // order.
        addPhotos.onSuccess(link)
        waitFor { shownPromoTitle() != null }
        assertEquals("20% off prints", shownPromoTitle())
        assertEquals("https://printicular.example/?promotion_id=1", PrinticularApplication.printicularOrder.clickedEventLink.toString())
    }
}
