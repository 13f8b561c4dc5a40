/*
 * Draws a Box filled with accentColor and tabIndicatorHeight tall. The Box is placed under the
 * selected tab by TabRowDefaults.tabIndicatorOffset, which sizes and offsets it from that tab's
 * position.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Indicator drawn under the selected tab.
 *
 * @see TabRowDefaults
 * @see TabRowDefaults.tabIndicatorOffset
 */
class ProductScreenTabIndicator(
    private val selectedIndex: Int,
    private val accentColor: Color,
    private val tabIndicatorHeight: Dp,
) {

    /**
     * selectedIndex must be a valid index into tabPositions, or tabPositions[selectedIndex]
     * throws.
     */
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // The with block brings the tabIndicatorOffset extension into scope.
        with(TabRowDefaults) {
            Box(
                Modifier
                    .tabIndicatorOffset(tabPositions[selectedIndex])
                    .background(accentColor)
                    .height(tabIndicatorHeight),
            )
        }
    }

}
