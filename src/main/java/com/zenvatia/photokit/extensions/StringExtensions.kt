package com.zenvatia.photokit.extensions

/**
 * True for image types the app cannot print from, e.g. "image/heif" or "image/gif".
 */
fun String.isUnsupportedMimeType(): Boolean =
    lowercase() in setOf("image/heic", "image/heif", "image/gif", "image/svg+xml")
