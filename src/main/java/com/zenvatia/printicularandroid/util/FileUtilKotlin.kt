/*
 * Handles app-private storage: a folder under the app's files directory, temporary JPEG names,
 * recursive deletion, Java serialization of objects to and from private files, and copying content
 * URIs into the cache. Writing an object runs asynchronously and returns at once, while reading
 * runs on the caller's thread and returns null on any failure. writeUriToFile names each cached
 * copy by a UUID derived from its bytes, so importing the same content twice reuses one file.
 */
package com.zenvatia.printicularandroid.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import com.zenvatia.printicularandroid.PrinticularApplication
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.Random
import java.util.UUID

/**
 * A series of static methods used mainly for the access of files.
 */
object FileUtilKotlin {
    const val STORE_FOLDER_NAME = "com.galvaren.photomailjoy"

    fun getAppInternalFolder(context: Context): File? {
        val appFolder = File(context.filesDir, STORE_FOLDER_NAME)

        // Returns null when the folder is missing and cannot be created.
        if (!appFolder.exists() && !appFolder.mkdirs()) {
            // Error making dir
            return null
        }

        return appFolder
    }

    fun getInternalJpegFile(context: Context, jpegFileName: String?): File {
        val fileName = jpegFileName ?: getDefaultJpegFileName()

        // If the folder is null, File(null, name) resolves to the bare file name alone.
        return File(getAppInternalFolder(context), fileName)
    }

    private fun getDefaultJpegFileName(): String {
        // The timestamp is to the second, and nextInt(99999) adds 0 to 99998. Two names made in
        // the same second clash only if both random numbers match.
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val randomInt = Random().nextInt(99999)

        return "TEMP_${timeStamp}_$randomInt.jpg"
    }

    /**
     * Deletes a directory or file and all its contents.
     *
     * @param fileOrDirectory A directory or file.
     */
    fun deleteFilesRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            // Children are removed first because delete on a non-empty directory fails.
            for (child in fileOrDirectory.listFiles())
                deleteFilesRecursive(child)

        // The result of delete is ignored, so a failed deletion passes silently.
        fileOrDirectory.delete()
    }

    fun writeObjectToFile(context: Context, obj: Any?, filename: String) {
        if (obj == null) {
            return
        }

        // The write happens on the AsyncTask pool after this method returns. A read issued right
        // after it may see the old file or no file.
        AsyncTask.execute {
            // Locking on obj serializes concurrent writes of the same object. Code that mutates
            // obj without this lock can trigger the ConcurrentModificationException caught below.
            synchronized(obj) {
                var outputStream: ObjectOutputStream? = null
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    val fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)
                    outputStream = ObjectOutputStream(fileOutputStream)

                    outputStream.writeObject(obj)

                    // Forces the bytes to storage before the stream is closed.
                    fileOutputStream.fd.sync()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: ConcurrentModificationException) {
                    e.printStackTrace()
                } finally {
                    try {
                        outputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    fun readObjectFromFile(context: Context, filename: String): Any? {
        var `object`: Any? = null

        var inputStream: ObjectInputStream? = null
        var fileInputStream: FileInputStream? = null

        try {
            fileInputStream = context.applicationContext.openFileInput(filename)
            inputStream = ObjectInputStream(fileInputStream)

            `object` = inputStream.readObject()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()

            (context.applicationContext as PrinticularApplication).analyticsTracker.logError("failed_to_read_saved_singleton", e.javaClass.name, null, null, e.message)
        } finally {
            try {
                // Closing the object stream closes the file stream too, so the second close is
                // harmless.
                inputStream?.close()
                fileInputStream?.close()
            } catch (ignored: IOException) {

            }

        }

        return `object`
    }

    fun clearFile(context: Context, filename: String) {
        context.deleteFile(filename)
    }

    @Throws(IOException::class, SecurityException::class)
    fun writeUriToFile(context: Context, uri: Uri): Uri {
        val type = context.contentResolver.getType(uri)
        // The extension comes from a substring of the MIME type. "image/png" gives ".png", and a
        // null or unrecognized type gives no extension.
        val extension = when {
            type?.contains("jpeg") == true -> ".jpg"
            type?.contains("png") == true -> ".png"
            type?.contains("webp") == true -> ".webp"
            else -> ""
        }

        val temporaryFile = File.createTempFile("tempFile", ".tmp", context.cacheDir)
        writeResponseToDisk(uri, temporaryFile, context.contentResolver)
        // nameUUIDFromBytes builds a name-based UUID from the whole content, so identical bytes
        // always map to the same file name.
        val hash = UUID.nameUUIDFromBytes(read(temporaryFile)).toString()

        val imageFile = File(context.cacheDir, hash + extension)

        // A cached copy already exists, so the temporary copy is discarded and the existing file
        // is reused.
        if (imageFile.exists()) {
            temporaryFile.delete()

            return Uri.fromFile(imageFile)
        }

        // The URI is read a second time to write the final file, rather than the temporary file
        // being renamed.
        writeResponseToDisk(uri, imageFile, context.contentResolver)
        temporaryFile.delete()

        return Uri.fromFile(imageFile)
    }

    @Throws(IOException::class, SecurityException::class)
    private fun writeResponseToDisk(uri: Uri, file: File, resolver: ContentResolver): File {

        // The content is copied in 4096-byte chunks until read returns -1.
        val buffer = ByteArray(4096)

        val inputStream = resolver.openInputStream(uri)
        val outputStream = file.outputStream()

        var read: Int

        try {
            while (inputStream!!.read(buffer).also { read = it } != -1) {
                outputStream.write(buffer, 0, read)
            }

            outputStream.flush()
        } finally {
            inputStream?.close()
            outputStream.close()
        }

        return file
    }

    @Throws(IOException::class)
    fun read(file: File): ByteArray {
        // The buffer is sized from the file length cast to Int. The whole file is read with a
        // single read call, and -1 means the stream ended before any byte was read.
        val data = ByteArray(file.length().toInt())
        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(file)
            if (inputStream.read(data) == -1) {
                throw IOException("EOF reached while trying to read the whole file")
            }
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return data
    }
}
