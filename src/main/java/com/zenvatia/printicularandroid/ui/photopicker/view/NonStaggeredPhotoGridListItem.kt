/*
 * Adapts a fixed list of photos to a lazy grid's item callback. Each call looks up the photo at
 * the given index, asks the view model whether it is selected, and hands it to
 * NonStaggeredPhotoGridItem with the shared placeholder, drag-select state and click handler.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.CustomDragSelectState
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

@OptIn(ExperimentalFoundationApi::class)
class NonStaggeredPhotoGridListItem(private val items: List<Photo>,
                                    private val placeholder: Painter,
                                    private val dragSelectState: CustomDragSelectState,
                                    private val onClick: (Photo) -> Unit,
                                    private val viewModel: PhotoDataSourceViewModel) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list access throws IndexOutOfBoundsException.
        val item = items[index]
        // Reading the derived state's value below recomposes this item only when the isSelected
        // answer changes, not on every change it reads.
        val isSelected = remember { derivedStateOf { viewModel.isSelected(item) } }
        val onItemClick = remember(onClick) { { photo: Photo ->  onClick.invoke(photo) } }

        NonStaggeredPhotoGridItem(
            photo = item,
            placeHolderPainter = placeholder,
            isItemSelected = isSelected.value,
            dragSelectState = dragSelectState,
            onClick = onItemClick
        )
    }
}
