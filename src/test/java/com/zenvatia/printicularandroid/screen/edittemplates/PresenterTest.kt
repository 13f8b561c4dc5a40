/*
 * Drives the edit-templates Presenter through a recording view and checks the view calls it makes
 * and how it changes order items and line items. Each test builds a fresh Presenter over the five
 * products declared as fields, with a print service and product list made from them, and
 * subscribes the Recorder's proxy so every call the presenter makes on the view is kept by name
 * with its arguments. The pages() and offered() helpers read the arguments of the latest
 * updateThumbnailView and updateSelectProductBottomSheet calls, so each assertion sees the last
 * state the presenter pushed. A typical test constructs the presenter, then calls updateViews,
 * setSelectedTemplate or setSelectedProductItem, and then inspects the recorder or the line item.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.Fixtures
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ComponentImageType
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.photo
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.product
import com.zenvatia.printicularandroid.screen.edittemplates.EditFixtures.template
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.Presenter
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenterTest
{
    // Products are built from an id, a width, a height and optional metadata JSON; card,
    // foldedCard and otherCategory share the 1500x2100 shape and differ only by the folded flag or
    // the category, so a test can tell shape filtering apart from variant and category filtering.
    private val card = product("1", 1500, 2100)
    private val foldedCard = product("2", 1500, 2100, """{"card":{"folded":true}}""")
    private val print = product("3", 1800, 1200)
    // At 100x100 its own shape matches nothing portrait; only the 7:5 override lets it pass a
    // ratio check, since 7/5 is the same 1.4 as a 1000x1400 template.
    private val overridden = product("4", 100, 100, """{"ratioOverride":"7:5"}""")
    private val otherCategory = product("5", 1500, 2100, category = "7")
    // The proxy passed to subscribe records each View call; last(name) is used as the argument
    // list of the latest call with that name, and names() as the call names in order.
    private val view = Recorder(EditTemplatesContract.View::class.java)

    // Each call gives a new Presenter wired to the shared SDK, a new TemplateRepository over an
    // empty PrinticularOrder and a minimum text size of 10; subscribing happens inside also, so
    // the view is attached before the test makes its first call.
    private fun presenter(orderItem: V2OrderItem, lineItem: V2LineItem? = null, productId: String? = null,
                          products: List<IProduct> = listOf(card, foldedCard, print, overridden, otherCategory)): Presenter
    {
        val sdk = PrinticularSDK.shared(ApplicationProvider.getApplicationContext<android.content.Context>())
        return Presenter(sdk, orderItem, lineItem, productId, "6", null, EditFixtures.printService(products), products, null,
            EditFixtures.client, availableTextColors = EditFixtures.colors, availableTextFonts = EditFixtures.fonts,
            minimumTextSize = 10, templateRepository = TemplateRepository(PrinticularOrder(), sdk),
            tracker = AnalyticsTracker(), enableArtPrints = false).also { it.subscribe(view.proxy) }
    }

    // The cast is unchecked because the recorder keeps arguments as untyped values; a wrong
    // element type only fails once an element is used.
    @Suppress("UNCHECKED_CAST")
    private fun pages() = view.last("updateThumbnailView")[0] as List<TemplatePageConfiguration>

    @Suppress("UNCHECKED_CAST")
    private fun offered() = view.last("updateSelectProductBottomSheet")[0] as List<IProduct>

    @Test
    fun validProductsFollowTheTemplateRatio()
    {
        // The print is put on another line item of this order item before the presenter exists,
        // which is why "3" is left out of every offered list.
        val item = PhotoFirstOrderItem(photo("a", 3000, 2000))
        item.lineItems += V2LineItem(print, 1)
        // productId "2" makes the folded card the starting selection.
        val presenter = presenter(item, productId = "2")
        assertEquals("2", presenter.selectedProduct.id)
        presenter.updateViews(false, null)
        // Same category, not on another line item; no template yet, so every shape goes.
        assertEquals(listOf("1", "2", "4"), offered().map { it.id })

        presenter.setSelectedTemplate(template("10", 1000, 1400), foldedCard)
        // 1000x1400 is 1.4: the 1500x2100 cards and the 7:5 override fit.
        assertEquals(listOf("1", "2", "4"), offered().map { it.id })
        // 1200x1800 is 1.5, which neither the 1.4 cards nor the 7:5 override match.
        presenter.setSelectedTemplate(template("11", 1200, 1800), foldedCard)
        assertEquals(listOf<String>(), offered().map { it.id })
        // Nothing valid: the view is told to close.
        assertEquals(listOf(false, false, null), view.last("finishActivity"))
    }

    @Test
    fun pagesAreGeneratedFromTheTemplateOrTheProduct()
    {
        // A portrait photo whose height is twice its width.
        val item = PhotoFirstOrderItem(photo("a", 1000, 2000))
        val presenter = presenter(item, productId = "3")
        presenter.updateViews(false, null)
        // No template: one image region of the product's size, turned to the portrait photo.
        val plain = pages().single().regionConfigurations.single() as ImageRegionConfiguration
        // The print is 1800x1200 landscape; width and height come back swapped to 1200x1800 to
        // match the 1000x2000 photo.
        assertEquals(listOf(1200.0, 1800.0), listOf(plain.productTemplateRegion.width, plain.productTemplateRegion.height))
        // A plain page has no template page behind it.
        assertNull(pages().single().page)

        presenter.setSelectedProductItem(card)
        // A 1000x1400 template with right-aligned text is set for the card that was just selected.
        presenter.setSelectedTemplate(template("10", 1000, 1400, alignment = "right"), card)
        val regions = pages().single().regionConfigurations
        val image = regions[0] as ImageRegionConfiguration
        val text = regions[1] as TextRegionConfiguration
        // The 1000x2000 photo covers the 500x700 region: scale 0.5, cut evenly top and bottom.
        assertEquals(listOf(0.5f, 0f, -150f), listOf(image.scaleX, image.translationX, image.translationY))
        assertEquals("/a.jpg", image.photo?.fileLocation)
        // The region's colour is not offered, so the first offered one is used; the font by name.
        assertEquals("#000000", text.currentSettings.selectedColor.hex)
        assertEquals("DejaVu Sans", text.currentSettings.fontType?.name)
        assertEquals(TextAlignment.RIGHT, text.currentSettings.alignment)
        assertEquals("Hello", text.currentSettings.text)
        assertTrue(presenter.isSaveButtonEnabled())
    }

    @Test
    fun thePhotoOfAPlainPageCoversTheProduct()
    {
        // The photo is 2:1 and the print 3:2, so matching heights leaves extra width to crop on
        // both sides.
        val presenter = presenter(PhotoFirstOrderItem(photo("a", 4000, 2000)), productId = "3")
        presenter.updateViews(false, null)
        val plain = pages().single().regionConfigurations.single() as ImageRegionConfiguration
        // The 4000x2000 photo covers the 1800x1200 region at 0.6 units per px: 2400 wide, cut 300 each side.
        assertEquals(listOf(0.6f, 0.6f, -300f, 0f), listOf(plain.scaleX, plain.scaleY, plain.translationX, plain.translationY))
    }

    @Test
    fun changingSizeKeepsTheTemplateOnlyWhenItFits()
    {
        val item = PhotoFirstOrderItem(photo("a", 1000, 2000))
        val presenter = presenter(item, productId = "1")
        // The page list is captured here so assertSame can later prove the same list object
        // survives the size change.
        presenter.setSelectedTemplate(template("10", 1000, 1400), card)
        val edited = pages()
        // The override's 7:5 equals the template's 1.4 and neither product is folded.
        presenter.setSelectedProductItem(overridden)
        // The design sheet redraws once it has the designs again.
        presenter.updateViews(true, null)
        // Same ratio, same variant: the pages and their edits stay.
        assertSame(edited, pages())
        // foldedCard has the card's exact 1500x2100 shape; only its folded flag differs.
        presenter.setSelectedProductItem(foldedCard)
        presenter.updateViews(true, null)
        // Folded changed: the template is dropped for a plain page.
        assertNull(pages().single().template)
        assertEquals(true, view.last("updateSelectDesignBottomSheet")[6])
    }

    @Test
    fun selectedIndexMovesTheTextSelection()
    {
        val item = PhotoFirstOrderItem(photo("a", 1000, 2000))
        val presenter = presenter(item, productId = "1")
        presenter.setSelectedTemplate(template("10", 1000, 1400), card)
        // cover is the templated page, holding an image region at index 0 and a text region at
        // index 1 as in the earlier test.
        val cover = pages().single()
        // inside has no template, no page and no regions, so there is no text to edit on it.
        val inside = TemplatePageConfiguration("2", null, null, null, listOf())
        val line = V2LineItem(card, 1).apply { pageConfigurations = mutableListOf(cover, inside) }
        // A second presenter is built over a line item holding both pages, so its page indexes
        // refer to cover and inside.
        val editing = presenter(item, line)
        editing.updateEditingMode(true)
        // The image region is selected by hand so that moving away visibly clears the selection.
        cover.selectedRegion = cover.regionConfigurations[0].productTemplateRegion
        editing.setSelectedIndex(1)
        // The old page is deselected; a page without text closes the text sheets.
        assertNull(cover.selectedRegion)
        assertTrue(view.names().containsAll(listOf("hideFontBottomSheet", "hideTextEditingBottomSheet")))
        // Returning to the cover selects its text region at index 1, not the image region that was
        // selected before, and hands that region to the text sheets.
        editing.setSelectedIndex(0)
        assertSame(cover.regionConfigurations[1].productTemplateRegion, cover.selectedRegion)
        assertSame(cover.regionConfigurations[1], view.last("updateTextBottomSheets")[0])
    }

    @Test
    fun quantityNeverGoesBelowOne()
    {
        val line = V2LineItem(card, 1)
        val presenter = presenter(PhotoFirstOrderItem(photo("a", 10, 10)), line)
        // Decreasing from 1 still reports a quantity of 1.
        presenter.decreaseQuantity()
        assertEquals(listOf(1), view.last("setQuantity"))
        assertEquals("disableDecrementButton", view.names().last { it.endsWith("DecrementButton") })
        // 1 becomes 2, then 3, and the decrease brings it back to 2, above the floor, so decrement
        // is enabled again.
        presenter.increaseQuantity()
        presenter.increaseQuantity()
        presenter.decreaseQuantity()
        assertEquals(2, line.quantity)
        assertEquals("enableDecrementButton", view.names().last { it.endsWith("DecrementButton") })
    }

    @Test
    fun componentImagesTakeTheOrientation()
    {
        val line = V2LineItem(print, 1)
        val presenter = presenter(PhotoFirstOrderItem(photo("a", 10, 10)), line)
        // A 1400x1000 template, so its page is landscape.
        val template = template("10", 1400, 1000)
        val landscape = TemplatePageConfiguration("1", template, template.variants[0].pages[0], null, listOf())
        val image = ComponentImage("/a.jpg", null, ComponentImageType.IMAGE_REGION, "sum", "image/jpeg")
        // The old image is expected to be removed once component images are assigned.
        line.images += Fixtures.image("old")
        presenter.assignNewImageToLineItem(listOf(image), landscape)
        assertFalse(line.vertical)
        assertEquals(listOf(image), line.componentImages)
        assertTrue(line.images.isEmpty())

        // A 1000x1400 template, so this page is portrait and should flip vertical to true.
        val portraitPage = template("11", 1000, 1400).let { TemplatePageConfiguration("2", it, it.variants[0].pages[0], null, listOf()) }
        presenter.assignNewImageToLineItem(listOf(image), portraitPage)
        assertTrue(line.vertical)
        // New images go after the ones there.
        assertEquals(2, line.componentImages.size)

        // The product is a landscape 1800x1200 print, but its metadata forces portrait, so even
        // the landscape page gives vertical true.
        val forced = V2LineItem(product("6", 1800, 1200, """{"orientationOverride":"portrait"}"""), 1)
        presenter(PhotoFirstOrderItem(photo("a", 10, 10)), forced).assignNewImageToLineItem(listOf(image), landscape)
        assertTrue(forced.vertical)
    }

    @Test
    fun addToCartPutsTheDesignOnTheOrderItem()
    {
        val item = ProductFirstOrderItem()
        val presenter = presenter(item, productId = "1")
        // The order item has no photos at this point.
        presenter.addToCart(true)
        // No photo yet: nothing is added.
        assertTrue(item.lineItems.isEmpty())
        item.photos = listOf(photo("a", 1000, 2000))
        val template: ProductTemplate = template("10", 1000, 1400)
        presenter.setSelectedTemplate(template, card)
        // Quantity goes from 1 to 2 before the item is added.
        presenter.increaseQuantity()
        presenter.addToCart(true)
        val line = item.lineItems.single()
        // The variant id and the template id come from the fixture template built as id "10" at
        // 1000x1400.
        assertEquals(listOf<Any?>(card, 2, template, "1000x1400", "10"),
            listOf(line.product, line.quantity, line.productTemplate, line.productTemplateVariantId, line.designerPrintTemplateId))
        assertEquals(pages(), line.pageConfigurations)
        // The flag passed to addToCart comes back as the goToNextScreen argument.
        assertEquals(listOf(true), view.last("goToNextScreen"))
    }
}
