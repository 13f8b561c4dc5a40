/*
 * For the product group at index i, takes the group's first product and renders a
 * CollectionSegment with it and all the group's templates. A group with no products renders
 * nothing, and a null displayName becomes an empty title.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

/**
 * List item showing a collection segment for the first product of a [ProductGroup],
 * titled with the [IProductList.displayName].
 */
class PagerViewProductGroupItem(
    private val items: List<ProductGroup>,
    private val productList: IProductList,
    private val viewModel: TabbedProductSelectionViewModel,
) {
    /**
     * scope is not read. i must index into items, or items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val productGroup = items[i]
        productGroup.products.firstOrNull()?.let { product ->
            CollectionSegment(productList.displayName ?: "",
                viewModel, productGroup,
                product,
                productGroup.productTemplates)
        }
    }
}
