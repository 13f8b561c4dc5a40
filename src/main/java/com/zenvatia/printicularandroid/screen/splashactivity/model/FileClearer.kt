package com.zenvatia.printicularandroid.screen.splashactivity.model

import android.content.Context
import com.zenvatia.printicularandroid.util.FileUtilKotlin

/**
 * Clears the files an earlier run left in the cache directory (copies of picked photos).
 */
class FileClearer(context: Context) {
    private val cacheDir = context.applicationContext.cacheDir

    fun clearFiles() {
        cacheDir.listFiles()?.forEach { FileUtilKotlin.deleteFilesRecursive(it) }
    }
}
