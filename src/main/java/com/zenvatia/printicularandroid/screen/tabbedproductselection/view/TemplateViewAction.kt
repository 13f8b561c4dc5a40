package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import android.content.Context
import android.content.Intent
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.model.ProductGroup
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
        val orderItemPosition = viewModel.addOrderItem(productGroup)
        context.startActivity(
            getEditTemplateIntent(
                context,
                orderItemPosition,
                product.categoryId.toString(),
                product.id,
                productTemplate.id,
                product.productMetaData?.subcategoryId,
            )
        )
    }

    companion object {
        /**
         * The template editor's class, named rather than referenced while its screen is not in the
         * build; the extras are the ones its getIntent writes.
         */
        const val EDIT_TEMPLATE_ACTIVITY =
            "com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity"

        fun getEditTemplateIntent(
            context: Context,
            orderItemPosition: Int,
            productCategoryId: String,
            productId: String?,
            templateId: String?,
            subcategoryId: String?,
        ): Intent = Intent().setClassName(context, EDIT_TEMPLATE_ACTIVITY)
            .putExtra("order_item_position", orderItemPosition)
            .putExtra("line_item_position", -1)
            .putExtra("category_id", productCategoryId)
            .putExtra("subcategory_id", subcategoryId)
            .putExtra("template_id", templateId)
            .putExtra("product_id", productId)
    }
}
