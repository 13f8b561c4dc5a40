/*
 * Serves a fixed set of MediaStore images from memory once install() has registered the provider
 * under the MediaStore authority and granted the read permission. query() builds the rows afresh
 * on each call and filters them by folder, openFile() hands back an empty file, and every write is
 * accepted and ignored.
 */
package host

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The device's photo library under Robolectric (for the host and the tests): a MediaStore images
 * provider with [COUNT] photos in two folders ("Camera" then "Screenshots"), newest first. The
 * photos have no image data (each opens as an empty file), so the picker shows its placeholders.
 */
class DevicePhotos : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        // With no projection, the cursor has only the _ID column.
        val columns = projection ?: arrayOf(MediaStore.Images.Media._ID)
        val cursor = MatrixCursor(columns)
        // Ids run from COUNT down to 1, so with COUNT = 8, ids 8 to 5 fall in Camera and 4 to 1 in
        // Screenshots; DATE_ADDED rises with the id, so the rows come out newest first.
        for (id in COUNT downTo 1) {
            val bucket = if (id > COUNT / 2) "Camera" else "Screenshots"
            // The selection text is ignored; a first selection argument, when there is one, is
            // taken as the folder name to keep.
            if (args != null && args[0] != bucket) continue
            val row = mapOf(
                MediaStore.Images.Media._ID to id.toLong(), MediaStore.Images.Media.BUCKET_ID to bucket,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME to bucket, MediaStore.Images.Media.WIDTH to 400,
                MediaStore.Images.Media.HEIGHT to 300, MediaStore.Images.Media.DISPLAY_NAME to "IMG_$id.jpg",
                MediaStore.Images.Media.DATE_ADDED to 1_700_000_000L + id
            )
            // A requested column missing from the row map gets null.
            cursor.addRow(columns.map { row[it] })
        }
        return cursor
    }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("IMG", ".jpg"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val COUNT = 8

        /** Installs the library and lets the app read it. */
        fun install(application: Application) {
            Robolectric.setupContentProvider(DevicePhotos::class.java, MediaStore.AUTHORITY)
            // Only READ_MEDIA_IMAGES is granted.
            shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        }
    }
}
