/*
 * Lists the given products in the sheet and remembers which one is selected. A tap on a different
 * product makes it the selection and tells the product listener, with the old one as previous,
 * while a tap on the selected product does nothing.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import com.bumptech.glide.Glide
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.BottomSheetOptionListBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.OptionAdapter

/**
 * The size sheet: the products the design can go on, the selected one marked.
 */
class SelectProductBottomSheetViewHolder(
    private val productCategory: ICategory,
    private val binding: BottomSheetOptionListBinding,
    private val productActionListener: DesignActionListeners.ProductActionListener,
    actionListener: BaseBottomSheetActionListener
) : BaseBottomSheetViewHolder(binding.root, actionListener) {

    /**
     * Replaced by each init and by each accepted tap. The marker lambda reads this field rather
     * than the init argument, so it follows later picks.
     */
    private var selectedProduct: IProduct? = null

    /**
     * Lists the products under the category's name (the product category's when empty), with each
     * product's picture when showImages.
     */
    fun init(products: List<IProduct>, selectedProduct: IProduct?, categoryName: String, showImages: Boolean) {
        this.selectedProduct = selectedProduct
        val context = rootLayout.context
        binding.textViewTitle.text = context.getString(R.string.choose_size) + " · " +
            categoryName.ifEmpty { productCategory.displayName.orEmpty() }
        binding.recyclerView.adapter = OptionAdapter(products, { it.shortDescription.orEmpty() }, { it == this.selectedProduct },
            if (showImages) { image, product ->
                product.productImages?.firstOrNull()?.url?.let { Glide.with(image).load(it).into(image) }
            } else null
        ) { product ->
            val previous = this.selectedProduct
            // Compared with equality, so a product equal to the current one is ignored; a null
            // previous lets the first pick through.
            if (product != previous) {
                this.selectedProduct = product
                productActionListener.onProductSelected(product, previous)
            }
        }
    }
}
