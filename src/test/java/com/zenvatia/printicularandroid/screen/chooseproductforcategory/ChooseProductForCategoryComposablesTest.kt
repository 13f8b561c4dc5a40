/*
 * Renders composables of the choose-product-for-category screen in a bare ComponentActivity and
 * checks what text they show. It covers the top bar title for each category flow, product rows
 * with a best-seller label and photo counts, the loading message, and the popup dialog's button
 * callbacks. Products are parsed from small JSON:API documents with Fixtures.read. Each document
 * carries only an id, a short description, image limits and the best-seller flag.
 */
package com.zenvatia.printicularandroid.screen.chooseproductforcategory

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.zenvatia.printicularandroid.Fixtures
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.ChooseProductForCategoryScreenTopBar
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.LoadingView
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.PopupDialog
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.ProductListItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChooseProductForCategoryComposablesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The empty compose rule finds content that is set straight onto this activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * A null bestSeller is written into the JSON as null; that row shows no label.
     */
    private fun product(id: String, min: Int, max: Int, bestSeller: Boolean?): V2Product =
        Fixtures.read(V2Product::class.java, """{"type":"Product","id":"$id","attributes":{
            "shortDescription":"Product $id","minImages":$min,"maxImages":$max,
            "metaData":{"mobile":{"bestSeller":$bestSeller}}}}""")

    @Test
    fun topBarTitleByFlowAndProductRowsWithBestSellerAndPhotoCounts() {
        activity.setContent {
            Column {
                ChooseProductForCategoryScreenTopBar(CategoryListItem.PHOTO_BOOKS) {}
                ChooseProductForCategoryScreenTopBar(CategoryListItem.CARDS) {}
                ProductListItem(product("1", 20, 20, true)) {}
                // Min 20 and max 100 differ, so this row shows a range.
                ProductListItem(product("2", 20, 100, null)) {}
                LoadingView()
            }
        }
        // Only the photo book flow has a title here; the other bar's title is empty.
        rule.onNodeWithText(activity.getString(R.string.activity_title_photo_book_sizes)).assertExists()
        rule.onNodeWithText(activity.getString(R.string.activity_title_calendar_sizes)).assertDoesNotExist()
        // The label only for a best seller; one count when min and max agree, else the range.
        assertEquals(1, rule.onAllNodes(androidx.compose.ui.test.hasText("Best seller")).fetchSemanticsNodes().size)
        // Product 1 has 20 for both limits and shows the single count.
        rule.onNodeWithText(String.format(activity.getString(R.string.select_photos), 20)).assertExists()
        rule.onNodeWithText(String.format(activity.getString(R.string.photos_min_max_count), 20, 100)).assertExists()
        rule.onNodeWithText(activity.getString(R.string.product_category_loading_message)).assertExists()
    }

    @Test
    fun popupDialogContinuesThenDismissesOrOnlyDismisses() {
        val calls = mutableListOf<String>()
        activity.setContent {
            PopupDialog("Title", "Text", "Continue", "Cancel", { calls += "dismiss" }) { calls += "continue" }
        }
        rule.onNodeWithText("Continue").performClick()
        // Continue runs its own callback first and then the dismiss callback.
        assertEquals(listOf("continue", "dismiss"), calls)
        calls.clear()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel only dismisses.
        assertEquals(listOf("dismiss"), calls)
    }
}
