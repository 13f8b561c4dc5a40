/*
 * Runs EditTemplateActivity under Robolectric with native graphics against a local PrintServer,
 * and drives it through real views, bottom sheets and the Compose photo picker. Setup loads the
 * print services through the SDK and puts them into the app-wide
 * PrinticularApplication.printicularOrder. It also registers one 400x300 PNG for every device
 * photo id so that picked photos decode. Each test then adds an order item, opens the activity
 * through EditTemplateActivity.getIntent and checks the page texts, the save button, the activity
 * result and the line items written back to the item.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.PrintService
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.printserver.PrintServer
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.waitFor
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TemplateViewAction
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import host.DevicePhotos
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.RegionCropView
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.TemplatePageView
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils
import moe.banana.jsonapi2.ArrayDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/**
 * The template editor opened as a template tap opens it, on the stand-in print server's data.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditTemplateActivityTest
{
    // The empty rule launches no activity of its own; Robolectric builds the activities, and the
    // rule is used only to find and click Compose nodes in them.
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PrinticularApplication>()
    private lateinit var server: PrintServer

    @Before
    fun start()
    {
        server = PrintServer()
        // Set before the SDK fetches anything, so every request made in these tests goes to this
        // server.
        System.setProperty(PrinticularSDK.BASE_URL_PROPERTY, server.start(0))
        var printServices: ArrayDocument<PrintService>? = null
        // The call is asynchronous: on success the result is stored for waitFor, and a failure is
        // thrown as the SDK error.
        PrinticularSDK.shared(app).getPrintServices(null, object : PrinticularCallback<ArrayDocument<PrintService>> {
            override fun onSuccess(result: ArrayDocument<PrintService>) { printServices = result }
            override fun onFailure(printicularSdkError: PrinticularSdkError) = throw printicularSdkError
        })
        waitFor { printServices != null }
        val order = PrinticularApplication.printicularOrder
        // The order is application-wide, so every test starts from services installed here and
        // appends its own item.
        order.setAvailablePrintServices(printServices)
        ClientPrintServiceUtils.setAvailableClientPrintServices(printServices!!.included, order)
        // Grants the media permission, which device photos need in order to be listed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        DevicePhotos.install(app)
        // A single PNG in memory serves every id from 1 to COUNT under the external images URI.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        (1..DevicePhotos.COUNT).forEach { id ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())) {
                // Each open gets a new stream over the same bytes, so a photo can be read any
                // number of times.
                ByteArrayInputStream(png)
            }
        }
    }

    @After
    fun stop()
    {
        server.stop()
        System.clearProperty(PrinticularSDK.BASE_URL_PROPERTY)
    }

    /** Opens the editor as a tap on that template of that product's row does. */
    private fun open(categoryId: String, productId: String, templateId: String?, item: ProductFirstOrderItem = ProductFirstOrderItem(),
                     templateType: String? = if (templateId != null) "card" else null): EditTemplateActivity
    {
        // Sets up the order as product selection leaves it: only the category's products in the
        // group, with the template type, and the item appended last so that its index goes into
        // the intent. For open("8", "104", "2"), the group holds the products of category 8 and
        // has type "card".
        val order = PrinticularApplication.printicularOrder
        val products = order.printService.products.filter { it.categoryId.toString() == categoryId }
        order.productGroup = ProductGroup(products, listOf(), templateType)
        order.v2OrderItems.add(item)
        val intent = EditTemplateActivity.getIntent(app, order.v2OrderItems.lastIndex, null, categoryId, productId, templateId, productId)
        // setup() takes the activity through create, start and resume, so its first load has
        // already been requested.
        return Robolectric.buildActivity(EditTemplateActivity::class.java, intent).setup().get()
    }

    // Advances the main looper by 500 ms of clock time, which also runs tasks posted with a delay
    // shorter than that.
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    // A depth-first search that returns visible views of the type; once a view matches, its
    // children are not searched.
    private fun <T : View> EditTemplateActivity.all(type: Class<T>, root: View = window.decorView): List<T> = when {
        type.isInstance(root) && root.isShown -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { all(type, root.getChildAt(it)) }
        else -> listOf()
    }

    // Throws if no page is shown yet, so callers first wait for one.
    private fun EditTemplateActivity.page() = all(TemplatePageView::class.java).first()

    // Only the texts inside the page, and not those in sheets or toolbars.
    private fun EditTemplateActivity.pageTexts() = all(TextView::class.java, page()).map { it.text.toString() }

    private fun EditTemplateActivity.sheetState(id: Int) = BottomSheetBehavior.from(findViewById<View>(id)).state

    // Clicks the parent of the first visible TextView whose text equals the string, not the
    // TextView itself, then lets the main looper run.
    private fun EditTemplateActivity.tap(text: String) = all(TextView::class.java).first { it.text == text }.let {
        (it.parent as View).performClick()
        idle()
    }

    private val saveButton get() = R.id.buttonAddToCart

    /** An item holding one 400x300 photo file, as a pick leaves it. */
    private fun itemWithAPhoto(name: String) = ProductFirstOrderItem().apply {
        // The file is written at the same 400x300 size that the photo reports, and both URIs point
        // to it.
        val file = File(app.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        photos = listOf(Photo(name, Uri.fromFile(file), Uri.fromFile(file), SourceTypeEnum.LOCAL).apply { width = 400; height = 300 })
    }

    // Matches clickable Compose nodes that have neither a role nor a content description; the
    // tests count exactly DevicePhotos.COUNT of them and tap them as photos.
    private val photoCells = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    @Test
    fun opensWithTheTappedDesignWhichCanBeChangedAndItsTextEdited()
    {
        // Product 104 with template 2 and an empty item.
        val activity = open("8", "104", "2")
        waitFor { activity.all(TemplatePageView::class.java).isNotEmpty() && "Happy Birthday" in activity.pageTexts() }
        assertEquals("Place order", activity.findViewById<TextView>(saveButton).text)
        // With no photo, the save button is labelled "Place order" and stays disabled.
        assertFalse(activity.findViewById<View>(saveButton).isEnabled)

        activity.findViewById<View>(R.id.designs).performClick()
        idle()
        // Picking another design replaces the page text with that design's text.
        activity.tap("Simple Thanks")
        assertTrue("Thank You" in activity.pageTexts())

        activity.findViewById<View>(R.id.edit).performClick()
        idle()
        // The edit button leads to the text button, and the text button opens the text sheet with
        // edit_text.
        activity.findViewById<View>(R.id.button_text).performClick()
        idle()
        activity.findViewById<TextView>(R.id.edit_text).text = "Hi Sam"
        idle()
        assertTrue("Hi Sam" in activity.pageTexts())
        // Far too much text for the region is taken back.
        activity.findViewById<TextView>(R.id.edit_text).text = "Hi Sam ".repeat(40)
        // 7 × 40 = 280 characters is too much for the region: the page keeps "Hi Sam" and the
        // error shows.
        idle()
        assertTrue("Hi Sam" in activity.pageTexts())
        assertTrue(activity.findViewById<View>(R.id.text_view_error).isShown)

        // Back closes the text sheet first; a sheet that only peeks lets the next back close the screen.
        activity.onBackPressed()
        idle()
        // The first back press hides the text sheet and leaves the activity running.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.sheetState(R.id.bottom_sheet_enter_text))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // The second back press closes the screen as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPickedPhotoFillsTheRegionIsCroppedAndTheItemIsOrdered()
    {
        // Product 104 with template 1, whose page text is "Happy Birthday!".
        val activity = open("8", "104", "1")
        waitFor { activity.all(TemplatePageView::class.java).isNotEmpty() && "Happy Birthday!" in activity.pageTexts() }

        // No photo yet: a tap on the image region opens the picker, and one pick applies.
        activity.all(android.widget.ImageView::class.java, activity.page())[1].performClick()
        // The tap on the region opens the picker; the test waits until every device photo has its
        // cell.
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        // The first cell is the photo that the item records as local_8.
        rule.onAllNodes(photoCells)[0].performClick()
        val order = PrinticularApplication.printicularOrder
        val item = order.v2OrderItems.last() as ProductFirstOrderItem
        // The page is rebuilt around the photo, and the save button is enabled, only after the
        // photo reaches the item.
        waitFor { item.photos.isNotEmpty() && activity.findViewById<View>(saveButton).isEnabled
            && activity.all(TemplatePageView::class.java).isNotEmpty() }
        assertEquals("local_8", item.photos.single().id)

        // With a photo, the tap opens the image sheet; Done saves the filter and the crop.
        activity.all(android.widget.ImageView::class.java, activity.page())[1].performClick()
        idle()
        val crop = activity.findViewById<RegionCropView>(R.id.crop_view)
        // The crop view gets its image asynchronously, so the drag waits until it has one.
        waitFor { crop.drawable != null }
        drag(crop, 30f)
        activity.findViewById<View>(R.id.button_done).performClick()
        idle()
        // The plus button raises the quantity to the 2 asserted below.
        activity.findViewById<View>(R.id.ib_plus).performClick()
        idle()
        activity.findViewById<View>(saveButton).performClick()
        idle()

        val line = item.lineItems.single()
        // The line item holds the product, the quantity, the template and the picked photo.
        assertEquals(listOf<Any?>("104", 2, "1", listOf("local_8")),
            listOf(line.product.id, line.quantity, line.productTemplate.id, line.photos.map { it.id }))
        val image = line.pageConfigurations.single().regionConfigurations.filterIsInstance<ImageRegionConfiguration>().single()
        // The drag moved the photo right of where it was generated to cover the region.
        assertTrue(image.hasBeenEdited && image.translationX > image.previewTranslationX + 1)
        // Placing the order goes on with the result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun placeOrderOpensThePlaceOrderScreenWithTheCardForm()
    {
        // The item already has a photo, so the save button is enabled without going through the
        // picker.
        val item = itemWithAPhoto("b")
        val activity = open("8", "104", "1", item)
        waitFor { activity.findViewById<View>(saveButton).isEnabled }
        // PaymentInfoState is global, so this choice stays in place after the test.
        PaymentInfoState.paymentType = PaymentInfoState.PaymentType.STRIPE
        activity.findViewById<View>(saveButton).performClick()
        idle()

        // The save starts the place-order screen instead of finishing with a result.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlaceOrderNewActivity::class.java.name, intent.component?.className)
        // Builds that screen from the intent it was given, to check that the card form is shown.
        val placeOrder = Robolectric.buildActivity(PlaceOrderNewActivity::class.java, intent).setup().get()
        idle()
        assertTrue(placeOrder.findViewById<View>(R.id.card_input_widget).isShown)
    }

    @Test
    fun aTwoPhotoCardTakesTwoPickedPhotosAndIsOrdered()
    {
        val item = ProductFirstOrderItem()
        // Product 108 with template 11, opened with the template type "photocard".
        val activity = open("8", "108", "11", item, "photocard")
        waitFor { activity.all(TemplatePageView::class.java).isNotEmpty() && "Two of Us" in activity.pageTexts() }

        // The region's picker takes two photos; closing it applies them.
        activity.all(android.widget.ImageView::class.java, activity.page())[1].performClick()
        // Two cells are tapped, and closing the sheet applies both picks together.
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        (0..1).forEach { rule.onAllNodes(photoCells)[it].performClick() }
        rule.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        waitFor { activity.findViewById<View>(saveButton).isEnabled }
        activity.findViewById<View>(saveButton).performClick()
        idle()

        // The photos are stored in the order they were picked.
        assertEquals(listOf("local_8", "local_7"), item.lineItems.single().photos.map { it.id })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPhotoBookCoverTapPicksTheBooksPhotosAndDoneSetsTheCoverOfItsLineItem()
    {
        val item = ProductFirstOrderItem()
        // Photobook product 107 with template 6; here the picker opens without a tap.
        val activity = open("4", "107", "6", item, "photobook")

        // The book's photos are picked first; they become the item's line item and the cover
        // editor opens on it with the tapped cover.
        rule.waitUntil(5_000) { rule.onAllNodes(photoCells).fetchSemanticsNodes().size == DevicePhotos.COUNT }
        (0..2).forEach { rule.onAllNodes(photoCells)[it].performClick() }
        rule.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        waitFor { activity.all(TemplatePageView::class.java).isNotEmpty() && "Our Year" in activity.pageTexts() }
        val line = item.lineItems.single()
        assertEquals(listOf("local_8", "local_7", "local_6"), line.photos.map { it.id })
        // The toolbar shows the choose-cover title while the cover editor is open.
        assertEquals(activity.getString(R.string.choose_cover), activity.supportActionBar?.title)

        // Done sets the cover on the existing line item instead of adding a new one.
        activity.findViewById<View>(saveButton).performClick()
        idle()
        val cover = line.pageConfigurations[0]
        // The first page uses template 6 and holds the first picked photo.
        assertEquals(listOf<Any?>("6", "local_8"), listOf(cover.template?.id,
            cover.regionConfigurations.filterIsInstance<ImageRegionConfiguration>().single().photo?.id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aTemplateTapStartsTheEditorWithItsIntent()
    {
        val order = PrinticularApplication.printicularOrder
        val product = order.printService.products.first { it.id == "104" }
        val template = EditFixtures.template("1", 1500, 2100)
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A real TemplateViewAction on a plain activity: the editor intent it starts is compared
        // with the one open() builds.
        TemplateViewAction(TabbedProductSelectionViewModel(PrinticularSDK.shared(app), order, AnalyticsTracker(), "US"),
            ProductGroup(listOf(product), listOf(template), "card"), screen).invoke(product, template)

        val started = shadowOf(screen).nextStartedActivity
        // Built after the action has run, so it uses the item index as it stands at that point.
        val expected = EditTemplateActivity.getIntent(screen, order.v2OrderItems.lastIndex, null, "8", "104", "1", "104")
        // filterEquals ignores extras, so the extras are compared separately below as maps,
        // because Bundle has no value equality.
        assertTrue(started.filterEquals(expected))
        assertEquals(expected.extras!!.keySet().associateWith { expected.extras!!.get(it) },
            started.extras!!.keySet().associateWith { started.extras!!.get(it) })
    }

    @Test
    fun aProductIdWithoutASelectedProductIdOpensThatProduct()
    {
        val order = PrinticularApplication.printicularOrder
        // A group of category 3 with no template type, and no template id in the intent.
        order.productGroup = ProductGroup(order.printService.products.filter { it.categoryId.toString() == "3" }, listOf(), null)
        order.v2OrderItems.add(itemWithAPhoto("a"))
        // Called without the last argument; the product to open comes from productId alone, which
        // is product 106.
        val intent = EditTemplateActivity.getIntent(app, order.v2OrderItems.lastIndex, null, "3", "106", null)
        val activity = Robolectric.buildActivity(EditTemplateActivity::class.java, intent).setup().get()
        waitFor { activity.all(TemplatePageView::class.java).isNotEmpty() }
        assertEquals("8x10 Framed Print", activity.findViewById<TextView>(R.id.text_view_product).text.toString())
    }

    @Test
    fun changingTheSizeChangesTheProductAndItsFilterIsEdited()
    {
        val item = itemWithAPhoto("a")
        // Product 105 of category 3, with no template.
        val activity = open("3", "105", null, item)
        val product = { activity.findViewById<TextView>(R.id.text_view_product).text.toString() }
        waitFor { activity.all(TemplatePageView::class.java).isNotEmpty() && product() == "12x12 Canvas" }

        activity.findViewById<View>(R.id.size).performClick()
        idle()
        // The size button opens the product sheet collapsed, not hidden.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.sheetState(R.id.bottom_sheet_product_selection))
        activity.tap("8x10 Framed Print")
        waitFor { product() == "8x10 Framed Print" }

        // No text on the page: edit opens the image sheet, with the product's filters.
        activity.findViewById<View>(R.id.edit).performClick()
        idle()
        waitFor { activity.findViewById<RegionCropView>(R.id.crop_view).drawable != null }
        // The filter row is found by the text of the filter's own string resource.
        activity.tap(activity.getString(FilterType.BLACK_AND_WHITE.nameResId))
        activity.findViewById<View>(R.id.button_done).performClick()
        idle()
        val page = activity.all(TemplatePageView::class.java).first()
        val image = activity.all(android.widget.ImageView::class.java, page)[1]
        // Done applies the filter to the image shown on the page.
        assertTrue(image.colorFilter != null)
        // The presenter's page configurations hold the same filter.
        assertEquals(listOf(FilterType.BLACK_AND_WHITE), activity.regions().map { it.filterType })
    }

    /** The image regions of the pages the editor shows. */
    @Suppress("UNCHECKED_CAST")
    private fun EditTemplateActivity.regions(): List<ImageRegionConfiguration>
    {
        // Reads the private "presenter" and "pageConfigurations" fields by reflection, so renaming
        // either field breaks this helper.
        val presenter = EditTemplateActivity::class.java.getDeclaredField("presenter").apply { isAccessible = true }.get(this)
        val pages = presenter.javaClass.getDeclaredField("pageConfigurations").apply { isAccessible = true }.get(presenter)
            as List<com.zenvatia.printicularandroid.model.TemplatePageConfiguration>
        return pages.flatMap { it.regionConfigurations }.filterIsInstance<ImageRegionConfiguration>()
    }

    // Sends down, a half move, a full move and up, all from the centre along x, 20 ms apart and
    // sharing one down time, so the view sees a single drag of dx pixels.
    private fun drag(view: View, dx: Float)
    {
        val x = view.width / 2f
        val y = view.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx)
            .forEachIndexed { i, (action, offset) -> view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, x + offset, y, 0)) }
    }
}
