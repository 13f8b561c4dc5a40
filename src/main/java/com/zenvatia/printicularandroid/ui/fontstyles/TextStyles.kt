package com.zenvatia.printicularandroid.ui.fontstyles

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles the Compose screens share.
 */
object TextStyles {
    /** Title over a photo source's log-in prompt. */
    val sourceTitle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
