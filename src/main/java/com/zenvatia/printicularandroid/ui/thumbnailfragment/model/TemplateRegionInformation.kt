package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

/**
 * What the image editing view shows at a moment: its size, the size of the photo it loaded and
 * the values of the matrix that places that photo in the view.
 */
data class TemplateRegionInformation(
    val viewWidth: Float,
    val viewHeight: Float,
    val imageWidth: Float,
    val imageHeight: Float,
    val xScale: Float,
    val yScale: Float,
    val xSkew: Float,
    val ySkew: Float,
    val xTranslation: Float,
    val yTranslation: Float,
    val perspective0: Float,
    val perspective1: Float,
    val perspective2: Float
)
