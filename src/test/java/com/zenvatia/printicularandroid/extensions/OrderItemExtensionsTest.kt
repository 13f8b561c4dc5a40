/*
 * Tests getAvailableProductCategories on the OrderItem form and on both V2 order item forms,
 * always against one fixed product list. Each fixture product sits in a category. A category is
 * offered only while it has a product the item has not ordered, and only if its id is among the
 * ids passed in. The expected lists show the ordering: categories with a higher product sort order
 * come first, and one with no sort order comes last.
 */
package com.zenvatia.printicularandroid.extensions

import android.net.Uri
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.Fixtures.product
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.LineItem
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Available categories, in the OrderItem and V2OrderItem forms. */
@RunWith(RobolectricTestRunner::class)
class OrderItemExtensionsTest
{
    private val prints1 = product("1", "10", 1)
    private val prints2 = product("2", "10", 1)
    private val mug = product("3", "20", 5)
    private val poster = product("4", "30")
    private val uncategorised = product("5")
    // Only the art-print tag sets this product apart. Category 40 holds nothing else, so 40
    // appears only where art prints are enabled.
    private val artPrint = product("6", "40", 9, tag = "art-print")
    private val photoPrint = product("7", "1", 2)
    private val products: List<IProduct> = listOf(prints1, prints2, mug, poster, uncategorised, artPrint, photoPrint)
    // A designer photo is what switches the art-print path on.
    private val designerPhoto = DesignerPrintsPhoto("d", Uri.parse("file:///d.jpg"), null, SourceTypeEnum.GOOGLE, "https://t/d.jpg")

    // Passes the arguments in the extension's order (art, creative, selected) and keeps only the
    // category ids, so the expectations compare plain strings.
    private fun OrderItem.categories(ids: List<Int>, creative: Boolean = false, selected: CategoryListItem? = null, art: Boolean = false) =
        getAvailableProductCategories(products, ids, art, creative, selected).map { it.id }

    @Test
    fun categoriesWithUnorderedProductsByDescendingSortOrder()
    {
        // Category 10 keeps its unordered product, 20's only product has quantity 0 so counts as
        // not ordered, 30 has no sortOrder and comes last, the art print and 5 are never offered.
        val item = OrderItem(photo("file:///a.jpg")).apply {
            lineItems += LineItem(prints1, 2)
            lineItems += LineItem(mug, 0)
        }
        // Sort order 5 for the mug against 1 for the prints puts 20 before 10. Photo prints in
        // category 1 are not offered because 1 is not among the ids.
        assertEquals(listOf("20", "10", "30"), item.categories(listOf(10, 20, 30, 40)))
        item.lineItems += LineItem(prints2, 1)
        item.lineItems += LineItem(mug, 1)
        // Ordering product 2 and one mug leaves nothing unordered in 10 or 20, so only 30 remains.
        assertEquals(listOf("30"), item.categories(listOf(10, 20, 30, 40)))
        // Without 30 among the ids, nothing is left.
        assertEquals(listOf<String>(), item.categories(listOf(10, 20)))

        val v2Item = PhotoFirstOrderItem(photo("file:///a.jpg")).apply { lineItems += V2LineItem(prints1, 2) }
        assertEquals(listOf("20", "10", "30"), v2Item.getAvailableProductCategories(products, listOf(10, 20, 30), false, false, null).map { it.id })
        // A product-first item has no photo and is offered nothing, even for an id that matches.
        assertEquals(listOf<String>(), ProductFirstOrderItem().getAvailableProductCategories(products, listOf(10), false, false, null))
    }

    @Test
    fun creativeSelectorSwapsTheSelectedCategoryForPhotoPrints()
    {
        val item = OrderItem(photo("file:///a.jpg"))
        val ids = mutableListOf(3, 20)
        // With the creative selector on and Canvas selected, the passed mutable list changes from
        // 3, 20 to 20, 1. Sort order 5 for the mug against 2 for photo prints then gives 20 before
        // 1.
        assertEquals(listOf("20", "1"), item.categories(ids, creative = true, selected = CategoryListItem.CANVAS))
        assertEquals(listOf(20, 1), ids)

        val unchanged = mutableListOf(20)
        item.categories(unchanged, creative = true, selected = CategoryListItem.PHOTO_PRINTS)
        item.categories(unchanged, creative = false, selected = CategoryListItem.CANVAS)
        // Neither selecting Photo Prints nor clearing the creative flag changes the ids.
        assertEquals(listOf(20), unchanged)
        // A read-only list is left as it is.
        assertEquals(listOf("20"), item.categories(listOf(20), creative = true, selected = CategoryListItem.CANVAS))
    }

    @Test
    fun designerPrintsGoOnArtPrintsOnlyWhenEnabled()
    {
        val ids = listOf(10, 20, 30, 40)
        val item = OrderItem(designerPhoto)
        // With art enabled, a designer photo is offered only category 40, the category of the
        // art-print tagged product.
        assertEquals(listOf("40"), item.categories(ids, art = true))
        // With art off, it gets the regular categories in the usual order and never 40.
        assertEquals(listOf("20", "10", "30"), item.categories(ids, art = false))
        assertEquals(listOf("40"), PhotoFirstOrderItem(designerPhoto).getAvailableProductCategories(products, ids, true, false, null).map { it.id })
        // An item without a photo orders a product alone and is offered nothing.
        assertEquals(listOf<String>(), OrderItem(null).categories(ids))
    }
}
