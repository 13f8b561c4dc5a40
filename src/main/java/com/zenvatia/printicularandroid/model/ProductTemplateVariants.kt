/*
 * Adds one lookup to ProductTemplate. It turns a product's size into a ratio of at least 1 and
 * compares that ratio with the first page of each variant.
 */
package com.zenvatia.printicularandroid.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The template's variant for the product: the first whose first page has the product's shape (long
 * side over short side within 0.01), or null. A photo book is shaped by its cover, a product with
 * a ratio override ("a:b") by that, any other by its pixel size with wraps.
 */
fun ProductTemplate.getVariantFromProduct(product: IProduct): ProductTemplateVariant? {
    val metaData = product.productMetaData
    val cover = metaData?.photoBookMetaData?.cover
    val ratioOverride = metaData?.ratioOverride
    val (width, height) = when {
        cover != null -> (cover.width ?: 0.0) to (cover.height ?: 0.0)
        // Only the first two parts are used: "3:2" gives 3.0 and 2.0, a ratio of 1.5.
        ratioOverride != null -> ratioOverride.split(":").let { it[0].toDouble() to it[1].toDouble() }
        else -> (product.getPixelWidth(true) ?: 0).toDouble() to (product.getPixelHeight(true) ?: 0).toDouble()
    }
    // Orientation is dropped, so 8 by 10 and 10 by 8 both give 1.25. A zero side gives an infinite
    // or NaN ratio, which matches no page.
    val productRatio = max(width, height) / min(width, height)
    // A page ratio of 1.255 matches 1.25, but 1.26 does not. No variants, or no pages in any
    // variant, gives null.
    return variants?.firstOrNull { variant ->
        variant.pages?.firstOrNull()?.let { page -> abs(page.ratio - productRatio) < 0.01 } ?: false
    }
}
