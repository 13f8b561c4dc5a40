/*
 * Maps each alignment to its android.text.Layout alignment. NORMAL and OPPOSITE follow the text
 * direction.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import android.text.Layout

/**
 * The alignment of a text region, named as the print API writes it (upper-cased).
 */
enum class TextAlignment(val layoutAlignment: Layout.Alignment) {
    LEFT(Layout.Alignment.ALIGN_NORMAL),
    CENTER(Layout.Alignment.ALIGN_CENTER),
    RIGHT(Layout.Alignment.ALIGN_OPPOSITE)
}
