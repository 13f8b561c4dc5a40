/*
 * Adapts a fixed photo list to a lazy staggered grid's item callback, drawing the photo at the
 * given index with StaggeredPhotoGridItem. Selection is not computed here: the item gets the view
 * model itself, and its click handler does nothing.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

@OptIn(ExperimentalFoundationApi::class)
class StaggeredPhotoGridListItem (private val items: List<Photo>,
                                  private val placeholder: Painter,
                                  private val viewModel: PhotoDataSourceViewModel) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val item = items[index]
        // Clicks are ignored in the staggered grid
        val onItemClick = remember { { _: Photo -> } }

        StaggeredPhotoGridItem(
            photo = item,
            placeHolderPainter = placeholder,
            photoSourceViewModel = viewModel,
            onClick = onItemClick
        )
    }
}
