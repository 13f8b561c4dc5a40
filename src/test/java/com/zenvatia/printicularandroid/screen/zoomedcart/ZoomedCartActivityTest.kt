/*
 * Robolectric tests for the zoomed cart screen. Each test puts items in the app-wide
 * PrinticularApplication.printicularOrder before building ZoomedCartActivity, which can pass the
 * index of the item to show in the IMAGE_POSITION extra. The first test checks that the page
 * counter follows the recycler's position and that delete removes the shown item and finishes the
 * activity. The second checks that an item with no pages makes the screen close.
 */
package com.zenvatia.printicularandroid.screen.zoomedcart

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.idleFor
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZoomedCartActivityTest {
    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()

    /**
     * Builds a designer print whose related photos are the pages the screen shows; with no
     * arguments it has no pages at all.
     */
    private fun design(vararg photos: String) =
        DesignerPrintsPhoto("d", null, null, SourceTypeEnum.GOOGLE, "https://x/template.png").apply {
            relatedPhotos += photos.map { photo(it) }
        }

    @Test
    fun theCounterFollowsThePagesAndDeleteRemovesTheItem() {
        val other = OrderItem(photo("https://x/other.jpg"))
        // This is the item at index 1, matching the IMAGE_POSITION extra below, and it has three
        // pages, so the counter reads "n / 3".
        val shown = OrderItem(design("https://x/1.jpg", "https://x/2.jpg", "https://x/3.jpg"))
        PrinticularApplication.printicularOrder = PrinticularOrder().apply { orderItems += other; orderItems += shown }
        val activity = Robolectric.buildActivity(ZoomedCartActivity::class.java,
            Intent(app, ZoomedCartActivity::class.java).putExtra(ZoomedCartActivity.IMAGE_POSITION, 1)).setup().get()
        // Gives pending layout and counter updates time to run before the counter text is read.
        idleFor(100)
        val counter = activity.findViewById<TextView>(R.id.tv_cart_zoomed_image_counter)
        assertEquals("1 / 3", counter.text.toString())

        // Position 2 is the third page, so the counter must move from "1 / 3" to "3 / 3".
        activity.findViewById<RecyclerView>(R.id.rv_cart_zoomed_image).scrollToPosition(2)
        idleFor(100)
        assertEquals("3 / 3", counter.text.toString())

        // Delete removes only the shown item, leaving other as the sole order item, and closes the
        // screen.
        activity.findViewById<android.view.View>(R.id.btn_delete).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(listOf(other), PrinticularApplication.printicularOrder.orderItems)
    }

    @Test
    fun anEmptyDesignerPrintClosesTheScreen() {
        PrinticularApplication.printicularOrder = PrinticularOrder().apply { orderItems += OrderItem(design()) }
        // No position extra is given; the only item has no pages, so the activity is already
        // finishing right after setup.
        assertTrue(Robolectric.buildActivity(ZoomedCartActivity::class.java).setup().get().isFinishing)
    }
}
