/*
 * Draws the same staggered grid item as the list-backed version, but takes its photos from a
 * LazyPagingItems source. Each call renders the entry at the given index with the shared
 * placeholder and view model, and gives it a click handler that does nothing.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.paging.compose.LazyPagingItems

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

@OptIn(ExperimentalFoundationApi::class)
class StaggeredPhotoGridPagingItem (private val pagingItems: LazyPagingItems<Photo>,
                                    private val placeholder: Painter,
                                    private val viewModel: PhotoDataSourceViewModel) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, i: Int) {
        // Indexing LazyPagingItems tells the paging library this position was read, which can
        // start loading further pages. The photo is null while its page has not loaded, and it is
        // passed on as is.
        val photo = pagingItems[i]
        // Clicks are ignored in the staggered grid
        val onItemClick = remember { { _: Photo -> } }

        StaggeredPhotoGridItem(
            photo = photo,
            placeHolderPainter = placeholder,
            photoSourceViewModel = viewModel,
            onClick = onItemClick
        )
    }
}
