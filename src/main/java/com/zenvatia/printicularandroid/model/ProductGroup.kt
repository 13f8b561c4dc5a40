package com.zenvatia.printicularandroid.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import java.io.Serializable

/**
 * The products of one product list row with the templates offered for them and their template
 * type.
 */
data class ProductGroup(
    val products: List<IProduct>,
    val productTemplates: List<ProductTemplate>,
    val templateType: String?,
) : Serializable
