package com.zenvatia.printicularandroid.util

import com.zenvatia.photokit.models.Photo

/**
 * Sizes and shapes of photos.
 */
class ImageSizeCalculator {
    /**
     * True when the photo is taller than wide; false for a square, unknown or missing photo.
     */
    fun isPortrait(photo: Photo?): Boolean = photo != null && photo.height > photo.width
}
