package com.zenvatia.printicularandroid.screen.addphotos

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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
        app.resetOrder()
        DevicePhotos.install(app)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }

    @Test
    fun pickedDevicePhotosBecomeOrderItemsShownInTheZoomedCart() {
        Robolectric.buildActivity(AddPhotosActivity::class.java).setup()
        val cells = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        rule.waitUntil(5_000) { rule.onAllNodes(cells).fetchSemanticsNodes().size == DevicePhotos.COUNT }

        for (i in listOf(0, 3, 0, 5)) rule.onAllNodes(cells)[i].performClick()
        val items = PrinticularApplication.printicularOrder.orderItems
        assertEquals(listOf("local_5", "local_3"), items.map { it.originalPhoto.id })

        val zoomed = Robolectric.buildActivity(ZoomedCartActivity::class.java,
            Intent().putExtra(ZoomedCartActivity.IMAGE_POSITION, 1)).setup().get()
        assertFalse(zoomed.isFinishing)
        zoomed.onClickDeleteBtn()
        assertEquals(listOf("local_5"), items.map { it.originalPhoto.id })
    }
}
