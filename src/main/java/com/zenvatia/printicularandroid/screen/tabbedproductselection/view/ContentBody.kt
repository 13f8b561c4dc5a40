/*
 * Connects the top bar's tab selection to the pager. When a tab is picked, the shared
 * selectedIndex state is written at once. Then a coroutine launched in the given scope calls
 * scrollToSelectedPage. The top bar is given selectedIndex.intValue, so it shows the new tab on
 * its next recomposition without waiting for the pager.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar of the tabbed product selection; selecting a tab updates the selected index
 * and scrolls the pager to that page.
 */
class ContentBody(
    private val productListLists: List<IProductListList>,
    private val onBackPressed: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val pagerState: PagerState,
    private val selectedIndex: MutableIntState,
) {

    @Composable
    operator fun invoke() {

        // Remembered with coroutineScope and pagerState as keys, so the same lambda is passed to
        // the top bar across recompositions. selectedIndex stays as captured when those keys last
        // changed.
        val onSelectedPageChanged = remember(coroutineScope, pagerState) {
            { newSelectedIndex: Int ->
                onSelectedPageChanged(
                    coroutineScope,
                    selectedIndex,
                    pagerState,
                    newSelectedIndex,
                )
            }
        }

        ProductScreenTopBar(
            productListLists = productListLists,
            selectedIndex = selectedIndex.intValue,
            onBackPressed = onBackPressed,
            onSelectedPageChanged = onSelectedPageChanged,
        )

    }

    /**
     * The index is set synchronously, before the scroll. The scroll is launched rather than
     * awaited, so this returns before the pager reaches the page.
     */
    private fun onSelectedPageChanged(
        coroutineScope: CoroutineScope,
        contentSelectedIndex: MutableIntState,
        pagerState: PagerState,
        newSelectedIndex: Int,
    ) {
        contentSelectedIndex.intValue = newSelectedIndex
        coroutineScope.launch {
            scrollToSelectedPage(pagerState, newSelectedIndex)
        }
    }

}
