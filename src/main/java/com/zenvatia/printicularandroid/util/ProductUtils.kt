/*
 * Filters product lists by the art-print tag, and picks white or black frame art for products that
 * have a frame.
 */
package com.zenvatia.printicularandroid.util

import androidx.annotation.DrawableRes
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.photokit.models.DesignerPrintsPhoto

/**
 * Picks the products an order item can be printed on.
 */
object ProductUtils {
    /**
     * Products with this tag are art prints, offered for designer prints only.
     */
    private const val ART_PRINT_TAG = "art-print"

    /**
     * A product with no tags is not an art print.
     */
    private fun isArtPrint(product: IProduct) =
        product.productTags?.any { it.name.equals(ART_PRINT_TAG, ignoreCase = true) } == true

    /**
     * Keeps the other products in their given order.
     */
    fun getNonArtPrintProducts(products: List<IProduct>): List<IProduct> = products.filterNot(::isArtPrint)

    /**
     * A designer print goes on the art prints when they are enabled, else on the other products.
     * Every design is offered on the same products, so the photo does not narrow them.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getDesignerPrintProducts(
        products: List<IProduct>,
        photo: DesignerPrintsPhoto,
        enableArtPrints: Boolean
    ): List<IProduct> = if (enableArtPrints) products.filter(::isArtPrint) else getNonArtPrintProducts(products)

    /**
     * The frame a framed product is shown with in that colour, or null for a product without a
     * frame. The same art frames every photo.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getSuitableFrame(photo: Photo, product: IProduct, frameType: FrameType): ProductFrame? =
        if (product.hasFrame() == true) ProductFrame(
            if (frameType == FrameType.WHITE) R.drawable.frame_white else R.drawable.frame_black
        ) else null

    /**
     * Frame art: a drawable drawn over the photo.
     */
    data class ProductFrame(@DrawableRes val productImageFrame: Int)
}
