/*
 * Feeds the page strip: it binds each page outside edit mode with the order item's photo for the
 * product and marks only the page at selectedIndex.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * The strip of small pages with the selected one marked; scrollFun(from, to) moves the selection.
 */
class ThumbnailPageListPresenter(
    private val orderItem: V2OrderItem,
    private val product: IProduct,
    private val pages: List<TemplatePageConfiguration>,
    val scrollFun: (Int, Int) -> Unit
) : EditTemplatesContract.ThumbnailPageListPresenter {
    /**
     * Starts at 0, so the first page is marked. A change shows only once the affected holders
     * rebind: moving from 0 to 2 needs positions 0 and 2 redrawn.
     */
    override var selectedIndex: Int = 0

    override fun getItemCount() = pages.size

    override fun onBindPage(position: Int, viewHolder: EditTemplatesContract.ThumbnailViewHolder) {
        viewHolder.bind(pages[position], product, orderItem.getPhoto(product), false, position == selectedIndex)
    }
}
