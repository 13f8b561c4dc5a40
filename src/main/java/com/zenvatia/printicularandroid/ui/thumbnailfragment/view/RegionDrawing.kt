/*
 * Shared drawing helpers for the region views: the matrix that maps a loaded photo into a region
 * at the view's scale, and a text region's typeface, colour, layout and gravity. RegionCropView
 * and TemplatePageView both use viewMatrix, so a placement looks the same in the editor and on the
 * page.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings

/**
 * The matrix that draws a photo loaded at loadedWidth px wide into the region shown at scale view
 * px per page unit: the configuration's matrix (photo px to page units) between the two.
 */
fun ImageRegionConfiguration.viewMatrix(loadedWidth: Int, scale: Float): Matrix {
    // Converts loaded pixels into the photo pixels the configuration was measured in: an image
    // width of 4000 loaded at 1000 gives 4. A missing image width counts as 1. Only the scale and
    // skew terms take c, because the translations are already in page units.
    val c = (imageWidth ?: 1f) / loadedWidth
    return Matrix().apply {
        setValues(floatArrayOf(
            scaleX * scale * c, skewX * scale * c, translationX * scale,
            skewY * scale * c, scaleY * scale * c, translationY * scale,
            0f, 0f, 1f))
    }
}

/** The typeface of the settings' font once it is on the device, else the default. */
fun TextRegionSettings.typeface(): Typeface =
    fontType?.takeIf { it.isAvailable }?.let { runCatching { Typeface.createFromFile(it.file) }.getOrNull() } ?: Typeface.DEFAULT

/**
 * Falls back to black when the hex string cannot be parsed.
 */
fun TextRegionSettings.color(): Int = runCatching { Color.parseColor(selectedColor.hex) }.getOrDefault(Color.BLACK)

/** The text laid out in width page units at its size in page units. */
fun TextRegionSettings.layout(width: Int): StaticLayout {
    val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
        // The size is in page units, so the layout is measured in page units too.
        textSize = size.toFloat()
        typeface = typeface()
    }
    val text = text.orEmpty()
    // Null text lays out as empty, and the width is kept at least 1 so a zero or negative width
    // still gives a layout.
    return StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1))
        .setAlignment(alignment.layoutAlignment)
        .setIncludePad(false)
        .build()
}

/** Horizontal gravity of an alignment. */
fun Layout.Alignment.gravity(): Int = when (this) {
    // Normal maps to start and opposite to end; centre and any other alignment centre the text.
    Layout.Alignment.ALIGN_NORMAL -> android.view.Gravity.START
    Layout.Alignment.ALIGN_OPPOSITE -> android.view.Gravity.END
    else -> android.view.Gravity.CENTER_HORIZONTAL
}
