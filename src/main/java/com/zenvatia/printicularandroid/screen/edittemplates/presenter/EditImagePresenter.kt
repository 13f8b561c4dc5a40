package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import android.graphics.Color
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.extensions.isCanvas
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import kotlin.math.max

class EditImagePresenter(override val orderItem: V2OrderItem,
                         override val product: IProduct,
                         override val photo: Photo?,
                         override val imageRegionConfiguration: ImageRegionConfiguration,
                         override val whiteSpaceEnabled: Boolean,
                         override val frameType: FrameType? = null) : EditTemplatesContract.EditImagePresenter {
    var view: EditTemplatesContract.EditImageRegionView? = null
    private var filter: FilterType? = null

    override fun subscribe(view: EditTemplatesContract.EditImageRegionView) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override fun saveRegionConfiguration() {
        view?.templateRegionInformation?.run {
            // The live view size is passed first and the stored size second, so this is stored
            // over live. A missing stored size falls back to the live one, which makes the ratio 1.
            // Example: live 500x400 and stored 1000x1000 give min(2, 2.5) = 2.
            val viewSizeRatio = calculateRegionScale(viewWidth, viewHeight, imageRegionConfiguration.viewWidth
                    ?: viewWidth, imageRegionConfiguration.viewHeight ?: viewHeight)
            // Example: a 500x400 view showing a 1000x1000 image gives max(0.5, 0.4) = 0.5.
            val imageSizeRatio = calculateImageScale(viewWidth, viewHeight, imageWidth, imageHeight)
            // Current image pixels over the stored image size, on the larger axis. Missing stored
            // sizes fall back to 1, so the raw pixel size is used. Example: 2000x1500 against
            // 1000x1000 gives max(2, 1.5) = 2.
            val imageResolutionRatio = max(imageWidth / (imageRegionConfiguration.imageWidth ?: 1f), imageHeight / (imageRegionConfiguration.imageHeight
                    ?: 1f))

            imageRegionConfiguration.hasBeenEdited = true
            imageRegionConfiguration.scaleX = xScale * imageResolutionRatio * viewSizeRatio
            imageRegionConfiguration.scaleY = yScale * imageResolutionRatio * viewSizeRatio

            imageRegionConfiguration.skewX = xSkew * imageResolutionRatio * viewSizeRatio
            imageRegionConfiguration.skewY = ySkew * imageResolutionRatio * viewSizeRatio

            // Translation is scaled by the view and image-fill ratios instead of the resolution
            // ratio used for scale and skew.
            imageRegionConfiguration.translationX = xTranslation * (viewSizeRatio * imageSizeRatio)
            imageRegionConfiguration.translationY = yTranslation * (viewSizeRatio * imageSizeRatio)

            imageRegionConfiguration.perspective0 = perspective0
            imageRegionConfiguration.perspective1 = perspective1
            imageRegionConfiguration.perspective2 = perspective2
            // This is the last value given to setSelectedFilter, or null if none was set.
            imageRegionConfiguration.filterType = filter
        }
    }

    override fun updateView(isResetting: Boolean) {
        val thumbnailViewSettings = ThumbnailViewSettings.Builder(orderItem, product)
                .enableCropping(true, whiteSpaceEnabled)
                .setBackgroundColor(Color.WHITE)
        view?.setUpFilterSelector()
        // A null hasFrame() counts as no frame. A frame is applied only when both frameType and
        // photo are present.
        if (product.hasFrame() != true) {
            thumbnailViewSettings.enableShadow()
        } else if (frameType != null && photo != null) {
            thumbnailViewSettings.setFrameType(frameType)
            val frame = ProductUtils.getSuitableFrame(photo, product, frameType)
            frame?.productImageFrame?.let {
                thumbnailViewSettings.setFrameResource(false, it)
            }
        }

        // Without a template variant, the view size follows the photo's orientation; nothing is
        // sized when getPhoto returns null.
        if (imageRegionConfiguration.templateVariant != null) {
            thumbnailViewSettings.enableProductTemplate(imageRegionConfiguration.templateVariant, imageRegionConfiguration)
        } else {
            orderItem.getPhoto(product)?.let {
                thumbnailViewSettings.setViewSize(ImageSizeCalculator().isPortrait(it), listOf(imageRegionConfiguration))
            }
        }
        if (product.isCanvas()) {
            thumbnailViewSettings.enabledCanvasOverlay()
        }
        view?.updateThumbnailView(thumbnailViewSettings.build(), orderItem, product, photo, isResetting)
    }

    /**
     * This returns false when no view is subscribed or it has no region information. The floats
     * are compared exactly, so any difference counts as an edit.
     */
    override fun isEdited(): Boolean {
        return view?.run {
            templateRegionInformation?.run {
                imageRegionConfiguration.scaleX != xScale || imageRegionConfiguration.scaleY != yScale ||
                        imageRegionConfiguration.skewX != xSkew || imageRegionConfiguration.skewY != ySkew ||
                        imageRegionConfiguration.translationX != xTranslation || imageRegionConfiguration.translationY != yTranslation ||
                        imageRegionConfiguration.perspective0 != perspective0 || imageRegionConfiguration.perspective1 != perspective1 || imageRegionConfiguration.perspective2 != perspective2 ||
                        imageRegionConfiguration.viewWidth != viewWidth || imageRegionConfiguration.viewHeight != viewHeight ||
                        imageRegionConfiguration.imageWidth != imageWidth || imageRegionConfiguration.imageHeight != imageHeight ||
                imageRegionConfiguration.filterType != filter
            } ?: false
        } ?: false
    }

    override fun setSelectedFilter(filter: FilterType?) {
        this.filter = filter
    }

    /**
     * Calculate the scale of a coordinate system relative to real size
     *
     * This method determines how much a coordinate system is scaled down from its actual size relative to the current
     * view size.
     *
     * @param realRegionWidth The real width of the coordinate system
     * @param realRegionHeight The real height of the coordinate system
     * @param viewWidth The width of the actual thumbnail view
     * @param viewHeight The height of the actual thumbnail view
     * @return The scale of the coordinate system
     */
    private fun calculateRegionScale(viewWidth: Float, viewHeight: Float, realRegionWidth: Float, realRegionHeight: Float): Float {
        val xScale = realRegionWidth / viewWidth
        val yScale = realRegionHeight / viewHeight
        // Taking the minimum keeps the axis that changed less, so the content keeps its aspect
        // ratio. A zero view dimension yields Infinity under float division.
        return Math.min(xScale, yScale)
    }

    /**
     * Calculate the relative scale of the image compared to an actual thumbnail view
     *
     * When an image is displayed in a view, the image is scaled up until it is wide enough and tall enough to fill the view. As a result, the
     * coordinate system of the image does not match the original coordinate system. This function uses the view and image sizes to determine
     * how much to scale the image by.
     *
     * @param viewWidth The width of the thumbnail view
     * @param viewHeight The height of the thumbnail view
     * @param imageWidth The real width of the image
     * @param imageHeight The real height of the image
     * @return The scale of the image
     */
    private fun calculateImageScale(viewWidth: Float, viewHeight: Float, imageWidth: Float, imageHeight: Float): Float {
        val xScale = viewWidth / imageWidth
        val yScale = viewHeight / imageHeight
        // Taking the maximum is the fill factor: the image grows until both axes cover the view.
        return Math.max(xScale, yScale)
    }
}
