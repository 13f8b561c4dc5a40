/*
 * Callback that BaseBottomSheetViewHolder.hideBottomSheet always calls, even when the sheet cannot
 * hide, passing its region or null.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration

/**
 * Told when a bottom sheet of the template editor is hidden, with the region it was editing.
 */
interface BaseBottomSheetActionListener {
    fun onHideBottomSheet(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration?)
}
