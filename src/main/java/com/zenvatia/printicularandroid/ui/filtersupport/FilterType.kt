/*
 * Each filter is a 4×5 ColorMatrix built once as a FloatArray; colorFilter wraps it on each call.
 * Three helpers build the common shapes: per-channel scaling, saturation and contrast.
 */
package com.zenvatia.printicularandroid.ui.filtersupport

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * The filters a photo can be printed with (the print API's image filters), each as the colour
 * matrix that draws it.
 */
enum class FilterType(@StringRes val nameResId: Int, private val matrix: FloatArray) {
    /**
     * Saturation 0 turns every channel into the same weighted grey.
     */
    BLACK_AND_WHITE(R.string.filter_black_and_white, saturation(0f)),
    HIGH_CONTRAST(R.string.filter_high_contrast, contrast(1.5f)),
    SEPIA(R.string.filter_sepia, floatArrayOf(
        0.393f, 0.769f, 0.189f, 0f, 0f,
        0.349f, 0.686f, 0.168f, 0f, 0f,
        0.272f, 0.534f, 0.131f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)),
    /**
     * WARM turns the pixel (100, 100, 100) into (120, 105, 80).
     */
    WARM(R.string.filter_warm, scale(1.2f, 1.05f, 0.8f)),
    COOL(R.string.filter_cool, scale(0.8f, 1.05f, 1.2f)),
    SIMPLE_WARM(R.string.filter_simple_warm, scale(1.1f, 1f, 0.9f)),
    SIMPLE_COOL(R.string.filter_simple_cool, scale(0.9f, 1f, 1.1f)),
    BOOST(R.string.filter_boost, saturation(1.5f));

    /**
     * Builds a new filter object on every call.
     */
    fun colorFilter(): ColorMatrixColorFilter = ColorMatrixColorFilter(ColorMatrix(matrix))
}

/**
 * Multiplies each colour channel on its own and leaves alpha as it is.
 */
private fun scale(red: Float, green: Float, blue: Float) = floatArrayOf(
    red, 0f, 0f, 0f, 0f,
    0f, green, 0f, 0f, 0f,
    0f, 0f, blue, 0f, 0f,
    0f, 0f, 0f, 1f, 0f)

private fun saturation(s: Float): FloatArray {
    // At s = 1 these terms are 0 and the matrix is the identity; at s = 0 every row is 0.213,
    // 0.715, 0.072, which gives grey; at s = 1.5 the terms turn negative and colours strengthen.
    val r = 0.213f * (1 - s)
    val g = 0.715f * (1 - s)
    val b = 0.072f * (1 - s)
    return floatArrayOf(
        r + s, g, b, 0f, 0f,
        r, g + s, b, 0f, 0f,
        r, g, b + s, 0f, 0f,
        0f, 0f, 0f, 1f, 0f)
}

private fun contrast(c: Float): FloatArray {
    // At c = 1.5, t is −64: 128 stays 128 while 200 becomes 236, stretching values away from
    // mid-grey; ColorMatrix clamps results to 0–255.
    val t = 128f * (1 - c)
    return floatArrayOf(
        c, 0f, 0f, 0f, t,
        0f, c, 0f, 0f, t,
        0f, 0f, c, 0f, t,
        0f, 0f, 0f, 1f, 0f)
}
