/*
 * Binds one template image region to its photo and to everything the user can change: the
 * placement matrix, the filter, the edit flag, and the view and image sizes the matrix was made
 * for. The matrix values live in an ImageRegionSettings, and the properties below read and write
 * straight through to it. Editing works on a clone, whose settings are copied so the original
 * stays untouched. copy(other) brings the edited values back.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType

/**
 * An image region with its photo, where the photo sits (settings: the matrix from the photo's
 * pixels, imageWidth x imageHeight of them, to the region's page units) and its filter.
 * viewWidth x viewHeight is the size, in page units, of the region the matrix was made for.
 * Until hasBeenEdited the photo is drawn as selectedDisplayType says; the preview values are the
 * ones the region was generated with.
 */
class ImageRegionConfiguration(
    variant: ProductTemplateVariant?,
    productTemplateRegion: ProductTemplateImageRegion,
    var componentImage: ComponentImage?,
    settings: ImageRegionSettings,
    val previewScaleX: Float,
    val previewScaleY: Float,
    val previewRotation: Float,
    val previewOpacity: Float,
    val previewTranslationX: Float,
    val previewTranslationY: Float,
    val previewSaturation: Float,
    val previewBrightness: Float,
    val previewContrast: Float,
    val previewRegionWidth: Float,
    val previewRegionHeight: Float,
    val rawImageWidth: Int?,
    val rawImageHeight: Int?,
    file: Photo?,
    val selectedDisplayType: DisplayType,
    filter: FilterType?
) : ProductTemplateRegionConfiguration(variant, productTemplateRegion), Cloneable {

    /**
     * The settings are copied, not shared with the caller. A non-null file replaces the photo in
     * them, and with file null the settings keep their own photo.
     */
    var settings: ImageRegionSettings = settings.copy(photo = file ?: settings.photo)
        /**
         * Only clone and copy replace the settings object. The delegating properties change its
         * fields in place.
         */
        private set
    var filterType: FilterType? = filter
    var hasBeenEdited: Boolean = false
    var viewWidth: Float? = previewRegionWidth
    var viewHeight: Float? = previewRegionHeight
    /**
     * A missing raw size, or one of 0 or less, leaves the image size null. For example, 4000 gives
     * 4000f and 0 gives null.
     */
    var imageWidth: Float? = rawImageWidth?.takeIf { it > 0 }?.toFloat()
    var imageHeight: Float? = rawImageHeight?.takeIf { it > 0 }?.toFloat()

    /**
     * Each of these goes through the current settings object, so after clone or copy they act on
     * the new one.
     */
    var photo: Photo?
        get() = settings.photo
        set(value) { settings.photo = value }
    var scaleX: Float
        get() = settings.scaleX
        set(value) { settings.scaleX = value }
    var scaleY: Float
        get() = settings.scaleY
        set(value) { settings.scaleY = value }
    var skewX: Float
        get() = settings.skewX
        set(value) { settings.skewX = value }
    var skewY: Float
        get() = settings.skewY
        set(value) { settings.skewY = value }
    var translationX: Float
        get() = settings.translationX
        set(value) { settings.translationX = value }
    var translationY: Float
        get() = settings.translationY
        set(value) { settings.translationY = value }
    var perspective0: Float
        get() = settings.perspective0
        set(value) { settings.perspective0 = value }
    var perspective1: Float
        get() = settings.perspective1
        set(value) { settings.perspective1 = value }
    var perspective2: Float
        get() = settings.perspective2
        set(value) { settings.perspective2 = value }

    /**
     * A copy with its own settings, for editing without touching this one.
     */
    public override fun clone(): ImageRegionConfiguration =
        (super.clone() as ImageRegionConfiguration).also { it.settings = settings.copy() }

    /**
     * Takes over everything the user can change from other (an edited clone of this one).
     */
    fun copy(other: ImageRegionConfiguration) {
        // The settings are copied again, so this configuration and the edited clone stay
        // independent. The preview values and the display type are not taken over.
        settings = other.settings.copy()
        componentImage = other.componentImage
        filterType = other.filterType
        hasBeenEdited = other.hasBeenEdited
        viewWidth = other.viewWidth
        viewHeight = other.viewHeight
        imageWidth = other.imageWidth
        imageHeight = other.imageHeight
    }
}
