/*
 * Renders one grid cell of a collection segment. The composable takes the template at index i and
 * passes it, the product and a click action to TemplateViewItem. The action is a
 * TemplateViewAction built from the view model, product group and context.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

/**
 * Grid item of a collection segment showing one [ProductTemplate] of the given [product].
 */
class CollectionSegmentTemplateItem(
    private val items: List<ProductTemplate>,
    private val product: IProduct,
    private val viewModel: TabbedProductSelectionViewModel,
    private val productGroup: ProductGroup,
    private val context: Context,
) {

    /**
     * scope is not read. i must be a valid index into items, or items[i] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val productTemplate = items[i]

        // Keyed on the three constructor values, so recomposing the cell reuses one action object.
        // The template is not a key because the action is built without it.
        val onClick = remember(viewModel, productGroup, context) {
            TemplateViewAction(viewModel, productGroup, context)
        }

        TemplateViewItem(
            product = product,
            productTemplate = productTemplate,
            onClick = onClick,
        )
    }

}
