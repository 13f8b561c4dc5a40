/*
 * Chooses between the two URLs by the selected flag and loads that one with Glide. The image is
 * scaled with ContentScale.Fit, which keeps its aspect ratio inside the bounds. It has no content
 * description.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage

/**
 * A re-usable [GlideImage] image to use in the [ProductScreenTopBar]
 */
class ProductScreenTabImage(
    private val selected: Boolean,
    private val selectedImageUrl: String,
    private val imageUrl: String,
) {

    /**
     * OptIn is required because GlideImage is marked experimental.
     */
    @OptIn(ExperimentalGlideComposeApi::class)
    @Composable
    operator fun invoke() {
        GlideImage(
            model = if (selected) selectedImageUrl else imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
    }

}
