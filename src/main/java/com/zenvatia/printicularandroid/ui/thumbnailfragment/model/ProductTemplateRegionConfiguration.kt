package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import java.io.Serializable

/**
 * The user's settings for one region of a template page (see ImageRegionConfiguration and
 * TextRegionConfiguration). Two configurations are the same only when they are one object.
 */
abstract class ProductTemplateRegionConfiguration(
    val templateVariant: ProductTemplateVariant?,
    val productTemplateRegion: ProductTemplateRegion
) : Serializable
