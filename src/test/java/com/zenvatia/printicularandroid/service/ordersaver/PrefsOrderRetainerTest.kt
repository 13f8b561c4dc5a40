/*
 * Robolectric tests for PrefsOrderRetainer, which keeps the order in the shared preferences named
 * by OrderRetainerWorker.PREFERENCES_NAME and rebuilds it on load. Saving writes the items without
 * their line items and sets lastSaveTimestamp. Loading checks every saved photo: it first
 * broadcasts how many photos there are, then sends one broadcast per photo it checks, and it drops
 * photos that cannot be opened. The worker test goes through
 * OrderRetainerWorker.orderRetainerSave, which saves the app-wide order off the test thread, so
 * that test polls the timestamp before loading.
 */
package com.zenvatia.printicularandroid.service.ordersaver

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.Fixtures.product
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.LineItem
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import host.DevicePhotos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = PrinticularApplication::class)
class PrefsOrderRetainerTest
{
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences(OrderRetainerWorker.PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val retainer = PrefsOrderRetainer(AnalyticsTracker(), prefs)
    private val local = File(context.filesDir, "kept.jpg").apply { writeBytes(byteArrayOf(1)) }

    // Keeps only the broadcasts sent with the retainer's full action string for the given suffix.
    private fun broadcasts(action: String) =
        shadowOf(context as Application).broadcastIntents.filter { it.action == "com.zenvatia.printicularandroid.service.ordersaver.action_$action" }

    @Test
    fun savedItemsLoadBackWithoutTheInaccessiblePhotos()
    {
        val order = PrinticularOrder().apply {
            orderItems += OrderItem(photo("file://${local.path}", "k")).apply { lineItems += LineItem(product("1"), 2) }
            // Of the four items, this missing file and the content URI below, which nothing
            // resolves in this test, are dropped on load, leaving k and n in their saved order.
            orderItems += OrderItem(photo("file:///gone.jpg"))
            orderItems += OrderItem(photo("https://x/n.jpg", "n"))
            orderItems += OrderItem(photo("content://media/1"))
        }
        assertEquals(0L, retainer.lastSaveTimestamp)
        retainer.saveOrder(order).blockingAwait()
        assertNotEquals(0L, retainer.lastSaveTimestamp)
        // Line items are not written to the stored JSON, so every loaded item comes back with an
        // empty line item list.
        assertFalse(prefs.getString("Order", null)!!.contains("lineItems"))

        val loaded = retainer.loadOrder(context).blockingGet()
        assertEquals(listOf("k", "n"), loaded.map { it.originalPhoto.checksum })
        assertEquals(listOf(0, 0), loaded.map { it.lineItems.size })
        // One count broadcast carries all four saved photos, and the check broadcasts also cover
        // the two photos that are later dropped.
        assertEquals(listOf(4), broadcasts("image_count_known").map { it.getIntExtra(PrefsOrderRetainer.IMAGE_COUNT, 0) })
        assertEquals(4, broadcasts("image_checked").size)

        retainer.clearOrder().blockingAwait()
        // After clearing, loading fails with this message instead of returning an empty list.
        assertEquals("No order saved.", assertThrows(IllegalStateException::class.java) { retainer.loadOrder(context).blockingGet() }.message)
        // A null order fails with NullPointerException, either from the call itself or from the
        // await.
        assertThrows(NullPointerException::class.java) { retainer.saveOrder(null).blockingAwait() }
    }

    @Test
    fun aSavedDevicePhotoReloadsWhileADeletedFileIsDropped()
    {
        // With the fake device gallery installed, the media content URI resolves, so that photo
        // survives the load.
        DevicePhotos.install(context as Application)
        val order = PrinticularOrder().apply {
            orderItems += OrderItem(photo("content://media/external/images/media/3", "d"))
            orderItems += OrderItem(photo("file://${local.path}", "x"))
        }
        retainer.saveOrder(order).blockingAwait()
        // The file is deleted after the save, so it is the check at load time that drops it.
        local.delete()
        assertEquals(listOf("d"), retainer.loadOrder(context).blockingGet().map { it.originalPhoto.checksum })
    }

    @Test
    fun theWorkerSavesTheAppsOrder()
    {
        PrinticularApplication.printicularOrder = PrinticularOrder().apply { orderItems += OrderItem(photo("https://x/w.jpg", "w")) }
        OrderRetainerWorker.orderRetainerSave(context)
        // Polls up to 100 times at 50 ms, about five seconds in all, until a save has set the
        // timestamp.
        for (i in 1..100) {
            if (retainer.lastSaveTimestamp != 0L) break
            Thread.sleep(50)
        }
        assertEquals(listOf("w"), retainer.loadOrder(context).blockingGet().map { it.originalPhoto.checksum })
    }
}
