package com.zenvatia.printicularandroid.screen

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.StandInServer
import com.zenvatia.printicularandroid.idleFor
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.splashactivity.view.SplashActivityKotlin
import com.zenvatia.printicularandroid.screen.zoomedcart.ZoomedCartActivity
import com.zenvatia.printicularandroid.util.FileUtilKotlin
import com.zenvatia.printicularandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()

    @get:Rule
    val server = StandInServer { it.replace("\"blacklist\": [\"0.9.0\", \"1.0.0\"]", "\"blacklist\": [\"0\\\\.9\\\\..*\", \"1.8.0\"]") }

    /**
     * Robolectric records every dialog ever shown, so only those still showing count.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }

    @Test
    fun aMatchingBlacklistPatternShowsTheUpdateDialog() {
        Robolectric.buildActivity(AddPhotosActivity::class.java).setup()
        waitFor { shownDialogs().isNotEmpty() }
        // single fails if a second dialog is also up. The okay-got-it button identifies the update
        // dialog's custom view.
        val dialog = shownDialogs().single() as MaterialDialog
        assertNotNull(dialog.customView!!.findViewById(R.id.button_okay_got_it))
    }

    @Test
    fun aShowingProgressDialogGivesWayToTheUpdateDialog() {
        val controller = Robolectric.buildActivity(AddPhotosActivity::class.java).create().start()
        // The progress dialog is shown before resume, so it is already up when the update dialog
        // comes.
        controller.get().showProgressDialog()
        controller.resume().visible()
        waitFor { shownDialogs().any { (it as MaterialDialog).customView?.findViewById<View>(R.id.button_okay_got_it) != null } }
        // A count of one means the progress dialog was dismissed in favour of the update dialog.
        assertEquals(1, shownDialogs().size)
    }

    @Test
    fun theOrderComesBackAfterProcessDeathAndAScreenWithoutOneRestartsTheApp() {
        PrinticularApplication.printicularOrder = PrinticularOrder().apply { orderItems += OrderItem(photo("https://x/a.jpg")) }
        val first = Robolectric.buildActivity(ZoomedCartActivity::class.java).setup()
        val state = Bundle()
        first.saveInstanceState(state)
        // The order file is written asynchronously, so the test waits for it before destroying the
        // activity.
        waitFor { FileUtilKotlin.readObjectFromFile(app, BaseActivity.KEY_PRINTICULAR_ORDER_SINGLETON) != null }
        first.pause().stop().destroy()

        PrinticularApplication.printicularOrder = PrinticularOrder()
        // Clearing both the application's order and BaseActivity's static copy leaves the saved
        // file and the bundle as the only sources.
        BaseActivity.sPrinticularOrder = null
        val restored = Robolectric.buildActivity(ZoomedCartActivity::class.java).setup(state).get()
        assertFalse(restored.isFinishing)
        // Restoring from the saved state brings the one item back, identified by its photo id.
        assertEquals(listOf("https://x/a.jpg"), PrinticularApplication.printicularOrder.orderItems.map { it.originalPhoto.id })

        PrinticularApplication.printicularOrder = PrinticularOrder()
        // With no saved state and an empty order, create alone finishes the screen and starts the
        // splash screen.
        val empty = Robolectric.buildActivity(ZoomedCartActivity::class.java).create().get()
        assertTrue(empty.isFinishing)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivityKotlin::class.java.name, restart.component!!.className)
        assertEquals(Intent.ACTION_VIEW, restart.action)
        // The clear-task flag starts the splash on a fresh task, without the finished screens
        // behind it.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun invalidPhotosAreDroppedFromTheOrder() {
        // A real one-byte file in the app's files directory; /gone.jpg does not exist.
        val kept = File(app.filesDir, "kept.jpg").apply { writeBytes(byteArrayOf(1)) }
        PrinticularApplication.printicularOrder = PrinticularOrder().apply {
            orderItems += OrderItem(photo("file://${kept.path}"))
            orderItems += OrderItem(photo("file:///gone.jpg"))
            orderItems += OrderItem(photo("https://x/a.jpg"))
        }
        val activity = Robolectric.buildActivity(ZoomedCartActivity::class.java).setup().get()
        // Returns true because one item was removed. Only the missing local file goes; the https
        // photo is kept.
        assertTrue(activity.removeInvalidPhotos())
        assertEquals(listOf("file://${kept.path}", "https://x/a.jpg"), PrinticularApplication.printicularOrder.orderItems.map { it.originalPhoto.id })
        // A second pass finds nothing to remove and returns false.
        assertFalse(activity.removeInvalidPhotos())
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityWithoutBlacklistMatchTest {
    @get:Rule
    val server = StandInServer()

    @Test
    fun noUpdateDialogWhenNoPatternMatches() {
        Robolectric.buildActivity(AddPhotosActivity::class.java).setup()
        // The print services appearing shows the catalogue has loaded before the test looks for a
        // dialog.
        waitFor { PrinticularApplication.printicularOrder.getAvailablePrintServices(null) != null }
        // Half a second more gives a late dialog time to appear.
        idleFor(500)
        assertNull(ShadowDialog.getShownDialogs().firstOrNull { it.isShowing })
    }

    @Test
    fun theBlacklistIsMatchedAgainstTheInstalledVersion() {
        val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
        // A version name of 1.0.0 on the package makes the unchanged catalogue's blacklist match.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.0"
        Robolectric.buildActivity(AddPhotosActivity::class.java).setup()
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing } }
    }
}
