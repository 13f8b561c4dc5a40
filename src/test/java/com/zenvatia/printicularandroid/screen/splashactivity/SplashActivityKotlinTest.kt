/*
 * Launches SplashActivityKotlin with different intents and checks which screen it opens next, that
 * it finishes itself, and what it does to cached files, the saved cart and the selected ad
 * category. The server rule runs around each test, and the constructor pauses the Choreographer so
 * frames only come as the clock moves. start() waits until the shadow application records a
 * started activity, asserts the splash is finishing, and then pops that intent, so several start
 * calls in one test each see their own next activity.
 */
package com.zenvatia.printicularandroid.screen.splashactivity

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.StandInServer
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.splashactivity.view.SplashActivityKotlin
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashActivityKotlinTest {
    @get:Rule
    val server = StandInServer()

    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
    /**
     * MAIN with the LAUNCHER category is the intent the home-screen icon sends.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    init {
        // Frames come as the clock moves: the splash cancels every draw while it is shown.
        ShadowChoreographer.setPaused(true)
    }

    /** Starts the splash and returns the next screen it opens. */
    private fun start(intent: Intent): Intent {
        // create() alone may already finish the splash; the remaining lifecycle steps run only
        // when it has not.
        val controller = Robolectric.buildActivity(SplashActivityKotlin::class.java, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        val splash = controller.get()
        // Peeking leaves the intent in place, so the return below can take it and clear it for the
        // next call.
        waitFor { shadowOf(app as Application).peekNextStartedActivity() != null }
        assertTrue(splash.isFinishing)
        return shadowOf(app as Application).nextStartedActivity
    }

    @Test
    fun startClearsOldFilesReloadsTheSavedCartAndReachesTheCategoryGrid() {
        // A cart holding one photo is saved through OrderRetainerWorker and the in-memory order is
        // then emptied, so a photo back in the order after start can only come from the saved
        // copy.
        PrinticularApplication.printicularOrder = PrinticularOrder().apply { orderItems += OrderItem(photo("https://x/a.jpg")) }
        OrderRetainerWorker.orderRetainerSave(app)
        // The save runs asynchronously; the "Order" key appearing shows it has finished.
        waitFor { app.getSharedPreferences(OrderRetainerWorker.PREFERENCES_NAME, 0).contains("Order") }
        PrinticularApplication.printicularOrder = PrinticularOrder()
        // A temp file in the cache directory that must be gone once the splash has run.
        val oldCopy = File.createTempFile("tempFile", ".tmp", app.cacheDir)

        assertEquals(ChooseCategory2Activity::class.java.name, start(launcher).component!!.className)
        assertFalse(oldCopy.exists())
        assertEquals(listOf("https://x/a.jpg"), PrinticularApplication.printicularOrder.orderItems.map { it.originalPhoto.id })
    }

    @Test
    fun adCategoriesAndDeepLinkHostsOpenTheAdLandingScreen() {
        // The "wall-art" ad category opens the landing screen and records WALL_DECOR as the
        // selected ad category.
        val ad = start(Intent(launcher).putExtra("AdFlowCategory", "wall-art"))
        assertEquals(AdLandingActivity::class.java.name, ad.component!!.className)
        // New task plus clear task makes the landing screen the only screen in its task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, ad.flags)
        assertEquals(CategoryListItem.WALL_DECOR.id, GeneralUtils.getSelectedAdCategoryId(app))

        // A deep link whose host is "posters" selects POSTERS the same way an ad category extra
        // does.
        val link = start(Intent(Intent.ACTION_VIEW, Uri.parse("printicular://posters")))
        assertEquals(AdLandingActivity::class.java.name, link.component!!.className)
        assertEquals(CategoryListItem.POSTERS.id, GeneralUtils.getSelectedAdCategoryId(app))

        // "Mugs" as an ad category and "mugs" as a link host lead to neither, so both fall through
        // to the category grid.
        assertEquals(ChooseCategory2Activity::class.java.name, start(Intent(launcher).putExtra("AdFlowCategory", "Mugs")).component!!.className)
        assertEquals(ChooseCategory2Activity::class.java.name, start(Intent(Intent.ACTION_VIEW, Uri.parse("printicular://mugs"))).component!!.className)
    }

    @Test
    fun aSecondLauncherStartClosesItself() {
        val controller = Robolectric.buildActivity(SplashActivityKotlin::class.java, launcher)
        // Not being the task root stands for the app already running underneath.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.create().get().isFinishing)
        // The splash finishes in create without starting anything.
        assertEquals(null, shadowOf(app as Application).nextStartedActivity)
    }
}
