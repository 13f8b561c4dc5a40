/*
 * Deletes leftover temporary files from the app cache at startup; only regular files named
 * tempFile….tmp are touched.
 */
package com.zenvatia.printicularandroid.screen.splashactivity.model

import android.content.Context

/**
 * Clears the temporary copies of picked photos (FileUtilKotlin.writeUriToFile) an earlier run left
 * in the cache directory.
 */
class FileClearer(context: Context) {
    private val cacheDir = context.applicationContext.cacheDir

    fun clearFiles() {
        // listFiles gives null when the directory can't be listed, and then nothing is deleted.
        cacheDir.listFiles { file -> file.isFile && file.name.startsWith("tempFile") && file.name.endsWith(".tmp") }
            ?.forEach { it.delete() }
    }
}
