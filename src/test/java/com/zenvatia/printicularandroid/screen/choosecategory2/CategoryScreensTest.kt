package com.zenvatia.printicularandroid.screen.choosecategory2

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.StandInServer
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CategoryScreensTest {
    @get:Rule(order = 0)
    val server = StandInServer()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
    /**
     * The product selection activity is named by its class name and compared with the component of
     * each started intent.
     */
    private val productSelection = "com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity"

    @Test
    fun theGridShowsTheServersProductListsAndOpensTheProductSelection() {
        Robolectric.buildActivity(ChooseCategory2Activity::class.java).setup()
        // Photo Books appearing shows that the lists have loaded from the server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Photo Books").fetchSemanticsNodes().isNotEmpty() }
        listOf("Prints", "Cards", "Wall Art").forEach { compose.onNodeWithText(it).assertExists() }
        // No Shop tile is in the grid.
        compose.onAllNodesWithText("Shop").fetchSemanticsNodes().let { assertEquals(0, it.size) }

        compose.onNodeWithText("Cards").performClick()
        val intent = shadowOf(app as Application).nextStartedActivity
        assertEquals(productSelection, intent.component!!.className)
        // The Cards tile passes its product list id, 3, under product_list_key.
        assertEquals("3", intent.getStringExtra("product_list_key"))
    }

    @Test
    fun adLandingOpensTheStoredCategoryOverTheGrid() {
        val shadowApp = shadowOf(app as Application)
        GeneralUtils.setSelectedAdCategoryId(app, CategoryListItem.PHOTO_BOOKS.id)
        Robolectric.buildActivity(AdLandingActivity::class.java).setup()
        // The landing screen starts the next screens only after loading, so the test waits until
        // one is queued.
        waitFor { shadowApp.peekNextStartedActivity() != null }
        // The last started comes first: the product selection, over the grid.
        val started = listOf(shadowApp.nextStartedActivity, shadowApp.nextStartedActivity)
        assertEquals(listOf(productSelection, ChooseCategory2Activity::class.java.name), started.map { it.component!!.className })
        // Photo Books opens product list 5.
        assertEquals("5", started[0].getStringExtra("product_list_key"))

        GeneralUtils.setSelectedAdCategoryId(app, CategoryListItem.CANVAS.id)
        Robolectric.buildActivity(AdLandingActivity::class.java).setup()
        waitFor { shadowApp.peekNextStartedActivity() != null }
        // With Canvas stored, only the grid is started, and the queue is then empty.
        assertEquals(ChooseCategory2Activity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
        assertEquals(null, shadowApp.nextStartedActivity)
    }
}
