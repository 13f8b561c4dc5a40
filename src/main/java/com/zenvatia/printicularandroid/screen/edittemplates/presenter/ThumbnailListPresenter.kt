/*
 * Feeds the large page list: the adapter asks getItemCount and onBindThumbnail, and the latter
 * binds one page to a holder with the current product, photo and edit mode. The setters only
 * replace stored state, so nothing is redrawn until the adapter rebinds.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * The pages of the product shown large; photo (else the order item's photo for the product) fills
 * image regions that have none.
 */
class ThumbnailListPresenter(
    private var templatePageConfigurations: List<TemplatePageConfiguration>,
    private val orderItem: V2OrderItem,
    private var product: IProduct,
    private val photo: Photo?
) : EditTemplatesContract.ThumbnailListPresenter {
    /**
     * Starts false, so pages bind outside edit mode until setIsInEditMode(true) is followed by a
     * rebind.
     */
    private var isInEditMode = false

    override fun getItemCount() = templatePageConfigurations.size

    override fun onBindThumbnail(position: Int, viewHolder: EditTemplatesContract.ThumbnailViewHolder) {
        // position must lie in 0 until getItemCount. When photo is null, the fallback is the order
        // item's photo for the current product, which changes after setProduct. isSelected is
        // always false here, because marking a selection belongs to the page strip.
        viewHolder.bind(templatePageConfigurations[position], product, photo ?: orderItem.getPhoto(product), isInEditMode, false)
    }

    override fun setIsInEditMode(isInEditMode: Boolean) {
        this.isInEditMode = isInEditMode
    }

    override fun setProduct(product: IProduct) {
        this.product = product
    }

    override fun setTemplatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>) {
        this.templatePageConfigurations = templatePageConfigurations
    }
}
