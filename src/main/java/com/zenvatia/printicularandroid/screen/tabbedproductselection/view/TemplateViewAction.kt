/*
 * Acts as a two-argument function, so a template list can call it with the tapped product and
 * template. The view model records the group and appends an empty item, and the position it
 * returns tells the editor which item to fill. The intent also carries the product's category, its
 * ids, the template id and the subcategory.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

/**
 * A template tap: starts a product-first order item for the group and opens the template editor
 * for that product and template.
 */
class TemplateViewAction(
    private val viewModel: TabbedProductSelectionViewModel,
    private val productGroup: ProductGroup,
    private val context: Context,
) : (IProduct, ProductTemplate) -> Unit {

    override fun invoke(product: IProduct, productTemplate: ProductTemplate) {
        // Has to run before the intent is built, because the position exists only once the item
        // has been added.
        val orderItemPosition = viewModel.addOrderItem(productGroup)
        context.startActivity(
            EditTemplateActivity.getIntent(
                context,
                orderItemPosition,
                null,
                product.categoryId.toString(),
                product.id,
                productTemplate.id,
                product.id,
                product.productMetaData?.subcategoryId,
            )
        )
    }
}
