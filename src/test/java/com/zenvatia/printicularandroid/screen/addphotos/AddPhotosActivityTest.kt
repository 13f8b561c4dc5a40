/*
 * Drives the photo picker in AddPhotosActivity with Compose test input. A print server is started
 * in setUp, and DevicePhotos installs the device photos. Taps or a drag on photo cells add
 * OrderItems to the shared order, which ZoomedCartActivity then shows and deletes from; the Wall
 * Art source lists the server's designs. setUp sets the server property and resets the order
 * before any activity is built, and tearDown stops the server and clears the property.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.printserver.PrintServer
import com.zenvatia.printicularandroid.screen.zoomedcart.ZoomedCartActivity
import host.DevicePhotos
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddPhotosActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = PrintServer()

    @Before
    fun setUp() {
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, server.start(0))
        val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
        // Earlier tests could leave items in the shared order; the expected id lists assume it
        // starts empty.
        app.resetOrder()
        DevicePhotos.install(app)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }

    /**
     * Photo cells are the clickable nodes that have neither a role nor a content description,
     * which leaves out buttons and labelled icons.
     */
    private val cells = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    @Test
    fun pickedDevicePhotosBecomeOrderItemsShownInTheZoomedCart() {
        Robolectric.buildActivity(AddPhotosActivity::class.java).setup()
        // Waits until every installed device photo has a cell.
        rule.waitUntil(5_000) { rule.onAllNodes(cells).fetchSemanticsNodes().size == DevicePhotos.COUNT }

        // Cell 0 is tapped twice, picking it and then dropping it, so only cells 3 and 5 stay
        // picked.
        for (i in listOf(0, 3, 0, 5)) rule.onAllNodes(cells)[i].performClick()
        rule.waitForIdle()
        val items = PrinticularApplication.printicularOrder.orderItems
        // Cell 3 holds local_5 and cell 5 holds local_3, so the items keep the order in which the
        // photos were picked.
        assertEquals(listOf("local_5", "local_3"), items.map { it.originalPhoto.id })

        val zoomed = Robolectric.buildActivity(ZoomedCartActivity::class.java,
            Intent().putExtra(ZoomedCartActivity.IMAGE_POSITION, 1)).setup().get()
        assertFalse(zoomed.isFinishing)
        zoomed.onClickDeleteBtn()
        assertEquals(listOf("local_5"), items.map { it.originalPhoto.id })
    }

    @Test
    fun aDragAcrossThreePhotosGivesThreeOrderItems() {
        Robolectric.buildActivity(AddPhotosActivity::class.java).setup()
        rule.waitUntil(5_000) { rule.onAllNodes(cells).fetchSemanticsNodes().size == DevicePhotos.COUNT }

        val center = { i: Int -> rule.onAllNodes(cells)[i].fetchSemanticsNode().boundsInRoot.center }
        // The press starts on cell 0, nudges sideways, then moves to cell 2's centre before
        // lifting, sweeping across cells 0 to 2.
        rule.onRoot().performTouchInput { down(center(0)); moveBy(Offset(20f, 0f)); moveTo(center(2)); up() }
        rule.waitForIdle()
        // Cells 0, 1 and 2 hold local_8, local_7 and local_6, added in the order the drag reached
        // them.
        assertEquals(listOf("local_8", "local_7", "local_6"), PrinticularApplication.printicularOrder.orderItems.map { it.originalPhoto.id })
    }

    @Test
    fun wallArtShowsThePrintServersDesigns() {
        val activity = Robolectric.buildActivity(AddPhotosActivity::class.java).setup().get()
        // The Wall Art entry may be off screen, so it is scrolled into view before the click.
        rule.onNodeWithText("Wall Art").performScrollTo().performClick()
        // The server's catalogue gives three design cells.
        rule.waitUntil(5_000) { rule.onAllNodes(cells).fetchSemanticsNodes().size == 3 }

        rule.onAllNodes(cells)[0].performClick()
        val viewModel = ViewModelProvider(activity)[PhotoDataSourceViewModel::class.java]
        assertEquals(listOf("wallart_8"), viewModel.selectedPhotos.map { it.id })
        // The picked design carries its 1200 by 1800 size from the server.
        assertEquals(1200 to 1800, viewModel.selectedPhotos[0].let { it.width to it.height })
        rule.waitForIdle()
        // The view model's selection is read right after the click, but the order item only after
        // waitForIdle.
        assertEquals(listOf("wallart_8"), PrinticularApplication.printicularOrder.orderItems.map { it.originalPhoto.id })
    }
}
