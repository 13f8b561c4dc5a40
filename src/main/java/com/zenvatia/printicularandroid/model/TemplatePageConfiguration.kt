package com.zenvatia.printicularandroid.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import java.io.Serializable

/**
 * One page of a line item being designed: the template page (null for a plain product) with the
 * settings of each of its regions, and the region the user has selected on it.
 */
class TemplatePageConfiguration(
    val id: String,
    val template: ProductTemplate?,
    val page: ProductTemplatePage?,
    var selectedRegion: ProductTemplateRegion?,
    val regionConfigurations: List<ProductTemplateRegionConfiguration>,
    val photo: Photo? = null
) : Serializable
