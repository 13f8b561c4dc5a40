/*
 * Collects how one photo of an order item is shown on a product, then freezes it: the Builder
 * starts from defaults (no cropping, transparent background, no shadow, frame or overlay, square
 * shape), each setter returns the builder for chaining, and build() copies every value into
 * read-only fields. enableProductTemplate and setViewSize both set the region and the aspect
 * ratio, so whichever is called last wins. RegionCropView reads the built settings to size itself,
 * to decide whether it takes touches and to draw the frame and canvas overlay.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * How a view shows one photo of a product: whether it can be moved and zoomed (cropping; with
 * white space the photo may be zoomed out past the edges), the background, a shadow, frame or
 * canvas overlay, and the shape of the region it fills (width over height).
 */
class ThumbnailViewSettings private constructor(builder: Builder) {
    /**
     * Each field is read from the builder once, when build() runs; setter calls made on the
     * builder afterwards do not change settings already built.
     */
    val orderItem: V2OrderItem = builder.orderItem
    val product: IProduct = builder.product
    val croppingEnabled = builder.croppingEnabled
    val whiteSpaceEnabled = builder.whiteSpaceEnabled
    @ColorInt
    val backgroundColor = builder.backgroundColor
    val shadowEnabled = builder.shadowEnabled
    val frameType = builder.frameType
    @DrawableRes
    val frameResource = builder.frameResource
    val frameInsideRegion = builder.frameInsideRegion
    val canvasOverlayEnabled = builder.canvasOverlayEnabled
    val templateVariant = builder.templateVariant
    val regionConfiguration = builder.regionConfiguration
    /**
     * Width over height of the shown region; 1 when no region was given or its size is unknown.
     */
    val aspectRatio = builder.aspectRatio

    class Builder(val orderItem: V2OrderItem, val product: IProduct) {
        internal var croppingEnabled = false
        internal var whiteSpaceEnabled = false
        internal var backgroundColor = Color.TRANSPARENT
        internal var shadowEnabled = false
        internal var frameType: FrameType? = null
        internal var frameResource: Int? = null
        internal var frameInsideRegion = false
        internal var canvasOverlayEnabled = false
        internal var templateVariant: ProductTemplateVariant? = null
        internal var regionConfiguration: ImageRegionConfiguration? = null
        internal var aspectRatio = 1f

        /**
         * White space is stored as given even when cropping is disabled.
         */
        fun enableCropping(enabled: Boolean, whiteSpaceEnabled: Boolean) = apply {
            croppingEnabled = enabled
            this.whiteSpaceEnabled = whiteSpaceEnabled
        }

        fun setBackgroundColor(@ColorInt color: Int) = apply { backgroundColor = color }

        fun enableShadow() = apply { shadowEnabled = true }

        fun setFrameType(frameType: FrameType) = apply { this.frameType = frameType }

        /**
         * The frame art drawn over the view; when not insideRegion the photo is inset by the frame.
         */
        fun setFrameResource(insideRegion: Boolean, @DrawableRes resource: Int) = apply {
            frameInsideRegion = insideRegion
            frameResource = resource
        }

        /**
         * The view shows the configuration's region of a template page: it takes its shape.
         */
        fun enableProductTemplate(variant: ProductTemplateVariant, configuration: ImageRegionConfiguration) = apply {
            templateVariant = variant
            regionConfiguration = configuration
            // Overwrites any ratio an earlier setViewSize call derived.
            aspectRatio = ratio(configuration)
        }

        /**
         * The view shows the whole product: the first configuration's region, turned to the photo's
         * orientation.
         */
        fun setViewSize(isPortrait: Boolean, configurations: List<ImageRegionConfiguration>) = apply {
            regionConfiguration = configurations.firstOrNull()
            // An empty list leaves no region and a square view.
            val ratio = regionConfiguration?.let(::ratio) ?: 1f
            // The ratio is flipped so the region's long side follows the photo. For a 300 by 200
            // region the ratio is 1.5: a portrait photo gives true == true, so 1 / 1.5 ≈ 0.67, and
            // a landscape photo keeps 1.5. For a 200 by 300 region (≈ 0.67) a portrait photo gives
            // true == false and keeps 0.67. A square region gives 1 either way.
            aspectRatio = if (isPortrait == (ratio > 1f)) 1f / ratio else ratio
        }

        fun enabledCanvasOverlay() = apply { canvasOverlayEnabled = true }

        fun build() = ThumbnailViewSettings(this)

        private fun ratio(configuration: ImageRegionConfiguration): Float {
            val region = configuration.productTemplateRegion
            val width = region.width ?: 0.0
            val height = region.height ?: 0.0
            // A missing, zero or negative side gives a square, so the division never runs on a
            // zero height.
            return if (width > 0 && height > 0) (width / height).toFloat() else 1f
        }
    }
}
