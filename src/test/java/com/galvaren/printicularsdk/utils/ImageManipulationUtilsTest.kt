/*
 * Runs minimizeSingleImageSize on photo and product pairs with Robolectric's native graphics, so
 * JPEG encoding, decoding and EXIF handling really happen. The product is 300x200 pixels. Local
 * sources are written into the app's files directory. The result is checked both on the returned
 * photo and on the bounds of the file its URI points at. A network photo is used to check that
 * such photos are returned untouched.
 */
package com.galvaren.printicularsdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Pair
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.model.jsonapi.Product
import com.zenvatia.photokit.SourceTypeEnum
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.Fixtures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageManipulationUtilsTest
{
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val product = Fixtures.moshi.adapter(Product::class.java)
        .fromJson("""{"type":"Product","id":"1","attributes":{"pixelWidth":300,"pixelHeight":200}}""")!!

    @Test
    fun aLocalJpegIsDownsampledScaledAndRotatedIntoANewFile()
    {
        val source = File(context.filesDir, "photo.jpg")
        // A blank 1600x1200 bitmap, compressed to JPEG at quality 90, serves as the source photo.
        source.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF orientation 6 calls for a 90 degree turn, which swaps width and height in the
        // result.
        ExifInterface(source.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        val photo = Photo("p", Uri.fromFile(source), Uri.fromFile(source), SourceTypeEnum.GOOGLE)

        // blockingFirst waits for the first emission of the returned stream.
        val result = ImageManipulationUtils().minimizeSingleImageSize(Pair(photo, product), context).blockingFirst()

        // Sampled by 4 to 400x300, scaled by 0.75 to cover 300x200, then turned 90 degrees.
        assertEquals(listOf(225, 300), listOf(result.width, result.height))
        // The id gains the MANIPULATED suffix while the source type is kept.
        assertEquals("p" + ImageManipulationUtils.MANIPULATED, result.id)
        assertEquals(SourceTypeEnum.GOOGLE, result.sourceTypeEnum)
        val written = File(result.uri.path!!)
        // The result is written to a new file; the source file is not overwritten.
        assertNotEquals(source, written)
        assertTrue(written.name.endsWith(".jpg"))
        // inJustDecodeBounds reads only the stored size, confirming the file on disk is 225x300
        // too.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(written.path, bounds)
        assertEquals(listOf(225, 300), listOf(bounds.outWidth, bounds.outHeight))
    }

    @Test
    fun aPhotoUnderTwiceTheProductSizeIsDecodedWhole()
    {
        val source = File(context.filesDir, "small.jpg")
        source.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val photo = Photo("s", Uri.fromFile(source), Uri.fromFile(source), SourceTypeEnum.GOOGLE)
        val result = ImageManipulationUtils().minimizeSingleImageSize(Pair(photo, product), context).blockingFirst()
        // 400x300 is under twice 300x200, so there is no sampling. A scale of 0.75 gives 300x225,
        // which covers 300x200, and without EXIF there is no turn.
        assertEquals(listOf(300, 225), listOf(result.width, result.height))
    }

    @Test
    fun networkPhotosPassThrough()
    {
        val photo = Photo("n", Uri.parse("https://x/y.jpg"), Uri.parse("https://x/y.jpg"), SourceTypeEnum.FACEBOOK)
        // An https photo is not processed, and the very same object comes back.
        assertSame(photo, ImageManipulationUtils().minimizeSingleImageSize(Pair(photo, product), context).blockingFirst())
    }
}
