/*
 * Checks the tabbed product selection screen end to end against a local PrintServer, and two of
 * its composables on their own. startScreen starts the server on a free port and points the SDK at
 * it through a system property; stopServer stops it and clears that property after every test so
 * neither carries into later tests. Tabs are found by their Tab role, and template rows as
 * clickable nodes with no role at all, which keeps them apart from tabs and role-bearing controls.
 * The composable tests host content in a bare ComponentActivity and drive it through Compose state
 * or plain constructor arguments.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList
import com.zenvatia.printicularandroid.Fixtures
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.printserver.PrintServer
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.CollectionSegment
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.ProductScreenTopBar
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabbedProductSelectionTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
    /**
     * Null in tests that never start a server, which is why stopServer uses a safe call.
     */
    private var server: PrintServer? = null

    private val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private val templates = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }

    private fun startScreen(productListKey: String) {
        // Port 0 lets the system choose a free port; the string start returns becomes the SDK's
        // base URL.
        server = PrintServer().also { System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, it.start(0)) }
        val intent = Intent(app, TabbedProductSelectionActivity::class.java)
            .putExtra(TabbedProductSelectionActivity.PRODUCT_LIST_KEY, productListKey)
        Robolectric.buildActivity(TabbedProductSelectionActivity::class.java, intent).setup()
    }

    @Test
    fun showsTheTabsAndTemplateRowsOfTheListAndATemplateTapOpensTheEditor() {
        startScreen("1")
        // Templates arrive over the network, so the test waits up to 10 seconds for the first row
        // to appear.
        rule.waitUntil(10_000) { rule.onAllNodes(templates).fetchSemanticsNodes().isNotEmpty() }

        // Tabs by descending sortOrder; the list flagged default (Cards) is selected and shown.
        val tabNames = rule.onAllNodes(tabs).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString { text -> text.text } }
        assertEquals(listOf("Prints", "Cards", "Wall Art", "Photo Books"), tabNames)
        rule.onNodeWithText("Cards").assertIsSelected()
        rule.onNodeWithText("5x7 Folded Card").assertExists()

        // Tapping the first template row should create an order item and open the editor for it.
        rule.onAllNodes(templates)[0].performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(EditTemplateActivity::class.java.name, started.component?.className)
        val order = PrinticularApplication.printicularOrder
        // The editor is handed the index of the newly appended order item, which is the last one.
        assertEquals(order.v2OrderItems.lastIndex, started.getIntExtra("order_item_position", -1))
        assertTrue(order.v2OrderItems.last() is ProductFirstOrderItem)
        // The product group holds only the tapped product.
        assertEquals(listOf("104"), order.productGroup.products.map { it.id })
        assertEquals(listOf("8", "104", "1"), listOf("category_id", "product_id", "template_id").map {
            started.getStringExtra(it)
        })

        // A swiped-to page shows its own tab's rows, not the selected tab's.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.PageRight)).performTouchInput { swipeLeft() }
        rule.waitForIdle()
        rule.onNodeWithText("12x12 Canvas").assertExists()
        rule.onNodeWithText("5x7 Folded Card").assertDoesNotExist()

        // Another tab shows its own rows.
        rule.onNodeWithText("Prints").performClick()
        rule.onNodeWithText("4x6 Print").assertExists()
    }

    @Test
    fun theTabRowShowsOnlyWithMoreThanOneList() {
        // A bare activity hosts the top bar without the screen's own view model or network calls.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A minimal list whose metadata and child list are null is enough to produce a tab.
        val list = object : IProductListList {
            override fun getSortOrder() = 1
            override fun getMetaData() = null
            override fun getChildProductList() = null
        }
        // Held in Compose state so that assigning a new list recomposes the top bar.
        var lists by mutableStateOf(listOf<IProductListList>(list))
        activity.setContent { ProductScreenTopBar(lists, 0, {}, {}) }
        // With a single list no tab row is drawn.
        assertEquals(0, rule.onAllNodes(tabs).fetchSemanticsNodes().size)
        lists = listOf(list, list)
        rule.waitForIdle()
        assertEquals(2, rule.onAllNodes(tabs).fetchSemanticsNodes().size)
    }

    @Test
    fun collectionsAreNamedByTheirListOrTheProductsShortDescription() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A view model over a fresh empty order, built directly, since CollectionSegment only
        // takes it as an argument.
        val viewModel = TabbedProductSelectionViewModel(PrinticularSDK.shared(activity), PrinticularOrder(),
            AnalyticsTracker(), "US")
        // Its metadata names subcategory "4", which should set the category shown in the name over
        // the product's own.
        val cardWithSubcategory = product("""{"subCategoryId":"4"}""")
        val mug = product(category = "Mugs")
        val plain = product()
        activity.setContent {
            Column {
                // Each collection name is paired with the product whose category and description
                // shape its displayed title.
                for ((name, product) in listOf("Barbie Dreamhouse" to cardWithSubcategory,
                    "NBA Hot Shots" to mug, "Hot Wheels Cars" to plain, "Spring" to mug)) {
                    CollectionSegment(name, viewModel, ProductGroup(listOf(product), emptyList(), null),
                        product, emptyList())
                }
            }
        }
        // A subcategory's category wins over the product's own category; NBA is checked before
        // "hot"; without a keyword the short description is the name.
        for (name in listOf("Barbie™ Cards", "NBA™ Mugs", "Hot Wheels™ ", "Short description")) {
            rule.onNodeWithText(name).assertExists()
        }
    }

    /**
     * Builds a V2Product from JSON: metaData defaults to the literal null, and the category
     * relationship is null unless a category name is given, in which case it points at Category
     * "9" with that display name in the included list.
     */
    private fun product(metaData: String = "null", category: String? = null): V2Product =
        Fixtures.read(V2Product::class.java,
            """{"type":"Product","id":"1","attributes":{"shortDescription":"Short description","metaData":$metaData},
               "relationships":{"category":{"data":${category?.let { """{"type":"Category","id":"9"}""" }}}}}""",
            category?.let { """[{"type":"Category","id":"9","attributes":{"displayName":"$it"}}]""" } ?: "[]")
}
