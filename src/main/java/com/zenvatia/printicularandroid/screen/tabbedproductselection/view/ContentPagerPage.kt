package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

/**
 * Pager page showing the child product list of the tab at its page index.
 */
class ContentPagerPage(
    private val productListLists: List<IProductListList>,
    private val viewModel: TabbedProductSelectionViewModel,
    private val selectedIndex: MutableIntState,
) {

    @Composable
    operator fun invoke(pagerScope: PagerScope, i: Int) {
        // The content comes from the page index, so a swiped-to page shows its own tab's list.
        val productList =
            productListLists[i].childProductList

        // A tab without a child product list shows an empty page.
        if (productList != null) {
            PagerView(
                viewModel = viewModel,
                productList = productList,
            )
        }

    }
}
