package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.zenvatia.photokit.models.Photo
import java.io.Serializable

/**
 * Where the photo of an image region sits: the values of the matrix that maps the photo's pixels
 * onto the region's template page units, in android.graphics.Matrix order.
 */
data class ImageRegionSettings(
    var scaleX: Float,
    var scaleY: Float,
    var skewX: Float,
    var skewY: Float,
    var translationX: Float,
    var translationY: Float,
    var perspective0: Float,
    var perspective1: Float,
    var perspective2: Float,
    var photo: Photo?
) : Serializable
