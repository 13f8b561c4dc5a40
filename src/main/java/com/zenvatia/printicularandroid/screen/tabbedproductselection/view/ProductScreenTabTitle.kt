/*
 * Shows the display name as a single Text.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * A re-usable [MaterialTheme.typography.titleSmall] text to use in the [ProductScreenTopBar]
 */
class ProductScreenTabTitle(private val displayName: String) {

    @Composable
    operator fun invoke() {
        // fontWeight overrides the weight in titleSmall, so the text is Medium whatever the theme
        // sets.
        Text(
            text = displayName,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
        )
    }

}
