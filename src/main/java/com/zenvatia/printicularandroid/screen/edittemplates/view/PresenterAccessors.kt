/*
 * Lets the screen read the presenter's yes/no answers as properties and set its selected region;
 * each getter calls the function on every read and caches nothing.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/*
 * The presenter's answers and selection as the template editor's screen reads and sets them.
 */

val EditTemplatesContract.Presenter.isPhotoBookProduct: Boolean
    get() = isPhotoBookProduct()

val EditTemplatesContract.Presenter.isEditing: Boolean
    get() = isEditing()

val EditTemplatesContract.Presenter.isSaveButtonEnabled: Boolean
    get() = isSaveButtonEnabled()

/**
 * Only assigns selectedRegion; it does not call onProductTemplateRegionSelected.
 */
fun EditTemplatesContract.Presenter.setSelectedRegion(region: ProductTemplateRegion?) {
    selectedRegion = region
}
