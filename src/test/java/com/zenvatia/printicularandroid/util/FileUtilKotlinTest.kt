/*
 * Robolectric tests of two FileUtilKotlin helpers. writeUriToFile copies the bytes behind a URI
 * into the cache directory under a name-based UUID of those bytes, so equal content maps to one
 * file and no temporary files are left behind. writeObjectToFile serializes an object in the
 * background, and readObjectFromFile reads it back by name, returning null for a file that is
 * missing or cannot be read.
 */
package com.zenvatia.printicularandroid.util

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zenvatia.printicularandroid.Fixtures.photo
import com.zenvatia.printicularandroid.Fixtures.product
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = PrinticularApplication::class)
class FileUtilKotlinTest
{
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun file(name: String, vararg bytes: Byte) = Uri.fromFile(File(context.filesDir, name).apply { writeBytes(bytes) })

    @Test
    fun uriContentIsCachedUnderTheHashOfItsBytes()
    {
        val first = FileUtilKotlin.writeUriToFile(context, file("a", 1, 2, 3))
        // The cache file is named with UUID.nameUUIDFromBytes of the content, so the name depends
        // only on the bytes and not on the source file.
        assertEquals(File(context.cacheDir, UUID.nameUUIDFromBytes(byteArrayOf(1, 2, 3)).toString()), File(first.path!!))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(first.path!!).readBytes())
        // Source "b" has the same bytes as "a" and gives the same cached URI; the different bytes
        // in "c" give a different URI.
        assertEquals(first, FileUtilKotlin.writeUriToFile(context, file("b", 1, 2, 3)))
        assertNotEquals(first, FileUtilKotlin.writeUriToFile(context, file("c", 4)))
        // No files with the tempFile prefix remain in the cache after the copies.
        assertEquals(listOf<String>(), context.cacheDir.list()!!.filter { it.startsWith("tempFile") })
    }

    @Test
    fun theOrderRoundTripsThroughAFile()
    {
        val order = PrinticularOrder().apply {
            orderItems += OrderItem(photo("file:///o.jpg", "o"))
            v2OrderItems += PhotoFirstOrderItem(photo("file:///p.jpg")).apply { lineItems += V2LineItem(product("5", "2", 1), 2) }
        }
        FileUtilKotlin.writeObjectToFile(context, order, "order")
        // The write runs in the background.
        var read: Any? = null
        // Polls up to 100 times at 50 ms each; null means the file cannot be read yet.
        for (i in 1..100) {
            read = FileUtilKotlin.readObjectFromFile(context, "order")
            if (read != null) break
            Thread.sleep(50)
        }
        read as PrinticularOrder
        assertEquals("o", read.orderItems[0].photo.checksum)
        assertEquals(Uri.parse("file:///o.jpg"), read.orderItems[0].originalPhoto.uri)
        // The product's nested category comes back intact from the file.
        assertEquals("2", read.v2OrderItems[0].lineItems[0].product.category.id)

        // Three raw bytes are not a serialized object, so reading them gives null, as does a name
        // that was never written.
        context.openFileOutput("bad", Context.MODE_PRIVATE).use { it.write(byteArrayOf(1, 2, 3)) }
        assertNull(FileUtilKotlin.readObjectFromFile(context, "bad"))
        assertNull(FileUtilKotlin.readObjectFromFile(context, "missing"))
    }
}
