/*
 * Robolectric tests of UploadUtils that build order items from the Fixtures helpers, then check
 * three things: which photos still wait for upload, how setImageAsset links uploaded images back
 * to line items, and when an order counts as image-ready or render-complete. Each test changes its
 * own item between assertions, so every assertion depends on the state the earlier steps left.
 */
package com.zenvatia.printicularandroid.util

import android.net.Uri
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.printicularandroid.Fixtures.image
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.Fixtures.product
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ComponentImageType
import com.zenvatia.printicularandroid.model.FilterImage
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.SvgFileHolder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadUtilsTest
{
    @Test
    fun pendingUploadsOfAPhotoFirstItem()
    {
        // Marked uploaded beforehand so the check below can show that
        // getUnuploadedPhotosInOrderItem sets the flag back to false.
        val original = photo("file:///o.jpg", "o").apply { isUploaded = true }
        val item = PhotoFirstOrderItem(original)
        val line = V2LineItem(product("1", minImages = 1), 1)
        item.lineItems += line
        // Nothing linked yet: the original counts as pending whatever its flag said.
        assertEquals(listOf(original), UploadUtils.getUnuploadedPhotosInOrderItem(item))
        assertFalse(original.isUploaded)

        val filter = FilterImage(original, "f", 1)
        val component = ComponentImage(null, null, ComponentImageType.IMAGE_REGION, "c", null)
        line.primaryImages += filter
        line.componentImages.add(component)
        // Once the line item has a primary image, the original drops out of the pending list, and
        // the filter and component images take its place in that order.
        assertEquals(listOf(filter, component), UploadUtils.getUnuploadedPhotosInOrderItem(item))
        // The expected total lists the filter twice, while the pending list above holds it once.
        assertEquals(listOf(filter, filter, component), UploadUtils.getTotalUploadables(item))

        val thumbnail = photo("file:///t.jpg", "t").apply { isMainPhoto = true }
        line.croppedPhotoThumbnail = thumbnail
        // A cropped thumbnail marked as main photo is expected at the front of the pending list,
        // ahead of the filter and component.
        assertEquals(listOf(thumbnail, filter, component), UploadUtils.getUnuploadedPhotosInOrderItem(item))
    }

    @Test
    fun productFirstPhotosAreLinkedInReverseSortOrder()
    {
        // Three photos named aa, bb and cc, in that order, on one three-image line item.
        val (a, b, c) = listOf("aa", "bb", "cc").map { photo("file:///$it.jpg", it) }
        val line = V2LineItem(product("1", minImages = 3), 1).apply { photos += listOf(a, b, c) }
        val item = ProductFirstOrderItem().apply { lineItems += line }
        val imageA = image("AA")
        val imageC = image("cc")
        // image("AA") is expected to link to photo a (named "aa"), and image("cc") to photo c,
        // while photo b gets nothing.
        UploadUtils.setImageAsset(arrayOf(imageC, imageA), listOf(item))
        // The line item keeps the images in the order of the array passed in (C then A), not in
        // photo order.
        assertEquals(listOf(imageC, imageA), line.images)
        // Sort orders count down from the end of the photo list: c, last of three, gets 1, and a,
        // first of three, gets 3.
        assertEquals(listOf(3, 1), listOf(imageA.sortOrder, imageC.sortOrder))
        // Only b has no image linked, so it alone is pending.
        assertEquals(listOf(b), UploadUtils.getUnuploadedPhotosInOrderItem(item))
    }

    @Test
    fun originalPhotoAndFilterImagesAreLinked()
    {
        val original = photo("file:///o.jpg", "o")
        val plain = V2LineItem(product("1"), 1)
        val filtered = V2LineItem(product("2"), 1)
        val item = PhotoFirstOrderItem(original).apply { lineItems += listOf(plain, filtered) }
        // Matched by URI, ignoring case: linked to every line item without primary images.
        val originalImage = image("x", "FILE:///o.jpg")
        UploadUtils.setImageAsset(arrayOf(originalImage), listOf(item))
        assertEquals(listOf(originalImage), plain.images)
        // Neither line item has primary images yet, so both get the original's image.
        assertEquals(listOf(originalImage), filtered.images)
        assertTrue(original.isUploaded)

        // A photo first filter image replaces the images of its line item.
        val filter = FilterImage(original, "f", 4)
        filtered.primaryImages += filter
        val filterImage = image("F")
        UploadUtils.setImageAsset(arrayOf(filterImage), listOf(item))
        // The filter's image takes the place of the original's image on its line item.
        assertEquals(listOf(filterImage), filtered.images)
        // The sort order comes from the FilterImage's third argument (4).
        assertEquals(4, filterImage.sortOrder)
        assertTrue(filter.isUploaded)
        // The line item without primary images keeps the original's image.
        assertEquals(listOf(originalImage), plain.images)
    }

    @Test
    fun designerPrintsLinkPastALineItemWithoutProductAndReadiness()
    {
        val design = DesignerPrintsPhoto("d", Uri.parse("file:///d.jpg"), null, SourceTypeEnum.GOOGLE, "https://t/d.jpg")
        val line = V2LineItem(product("1", minImages = 1), 1)
        // A line item with no product comes first, so linking must pass over it to reach the
        // second one.
        val item = PhotoFirstOrderItem(design).apply { lineItems += listOf(V2LineItem(null, 1), line) }
        val svg = SvgFileHolder(design, "s", 2)
        line.primaryImages += svg
        val order = PrinticularOrder().apply { v2OrderItems += item }
        // An order with no items counts as ready.
        assertTrue(UploadUtils.isImageReady(PrinticularOrder()))
        // Not ready while the SVG holder's line item has no images linked.
        assertFalse(UploadUtils.isImageReady(order))

        // Its URI equals the design's template URL, which links it to the design.
        val templateImage = image("z", "https://t/d.jpg")
        val svgImage = image("S")
        UploadUtils.setImageAsset(arrayOf(templateImage, svgImage), listOf(item))
        assertEquals(listOf(templateImage, svgImage), line.images)
        // The sort order comes from the SvgFileHolder's third argument (2).
        assertEquals(2, svgImage.sortOrder)
        assertTrue(UploadUtils.isImageReady(order))

        // Render completeness is checked separately from readiness; setting a rendering work id on
        // a line item is expected to make it false.
        assertTrue(UploadUtils.isImageRendersComplete(order))
        line.renderingWorkId = "w1"
        assertFalse(UploadUtils.isImageRendersComplete(order))
    }
}
