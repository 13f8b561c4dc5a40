/*
 * Holds what the photo grid needs for tap and drag selection: the grid's scroll state, the drag's
 * start and current positions, an auto-scroll speed and a selection-mode flag. These are Compose
 * state, so the grid recomposes when they change. Reads of the selection go to the view model, and
 * writes go only through onPhotoToggled, so without that callback nothing changes. A drag runs
 * startDrag, then any number of updateDrag calls, then stopDrag.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view.dragselector

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalHapticFeedback
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

/**
 * Grid positions of a drag: where it started and where it is now; NONE when no drag runs.
 */
data class CustomDragState(val initial: Int = NONE, val current: Int = NONE) {
    /**
     * NONE, which is -1, can never be a grid index, so an initial position of -1 means no drag is
     * running.
     */
    val isDragging: Boolean get() = initial != NONE

    companion object {
        const val NONE = -1
    }
}

/**
 * Selection state of the photo grid for taps and drags. The selection itself is the view model's;
 * every change goes through [onPhotoToggled], which hands it to the view model.
 */
class CustomDragSelectState(
    val gridState: LazyGridState,
    private val viewModel: PhotoDataSourceViewModel,
    val onPhotoToggled: ((Photo, Boolean) -> Unit)?,
) {
    /** Pixels to scroll every frame while a drag is near the grid's top or bottom edge. */
    val autoScrollSpeed: MutableState<Float> = mutableStateOf(0f)

    var dragState by mutableStateOf(CustomDragState())
        private set

    var inSelectionMode by mutableStateOf(false)
        private set

    val selected: List<Photo> get() = viewModel.selectedPhotos

    fun enableSelectionMode() {
        inSelectionMode = true
    }

    fun isSelected(photo: Photo): Boolean = viewModel.isSelected(photo)

    fun addSelected(photo: Photo) {
        onPhotoToggled?.invoke(photo, true)
    }

    fun removeSelected(photo: Photo) {
        onPhotoToggled?.invoke(photo, false)
    }

    /**
     * Starts a drag on the photo at index and toggles that photo, so the drag adds when it starts
     * on an unselected photo and removes when it starts on a selected one.
     */
    fun startDrag(photo: Photo, index: Int) {
        // Both positions start at the same index. Because updateDrag moves only current, the
        // dragged range stays anchored where it began.
        dragState = CustomDragState(initial = index, current = index)
        onPhotoToggled?.invoke(photo, !isSelected(photo))
    }

    fun updateDrag(current: Int) {
        dragState = dragState.copy(current = current)
    }

    fun stopDrag() {
        dragState = CustomDragState()
        // The speed is reset to zero here so that a speed set near an edge does not outlive the
        // drag.
        autoScrollSpeed.value = 0f
    }

    /** Runs block only while a drag runs. */
    fun whenDragging(block: (CustomDragSelectState, CustomDragState) -> Unit) {
        if (dragState.isDragging) block(this, dragState)
    }
}

/**
 * The state is remembered only by viewModel and gridState, so a new onSelect lambda passed on
 * recomposition is not picked up and the first one stays.
 */
@Composable
fun rememberDragSelectState(
    viewModel: PhotoDataSourceViewModel,
    gridState: LazyGridState = rememberLazyGridState(),
    onSelect: ((Photo, Boolean) -> Unit)? = null,
): CustomDragSelectState = remember(viewModel, gridState) {
    CustomDragSelectState(gridState, viewModel, onSelect)
}

object GridDragSelectDefaults {
    /** Distance from the grid's top or bottom edge, in pixels, where a drag starts scrolling. */
    const val autoScrollThreshold: Float = 100f

    /**
     * This is a getter and not a stored value, because LocalHapticFeedback can only be read during
     * composition.
     */
    val hapticsFeedback: HapticFeedback
        @Composable get() = LocalHapticFeedback.current
}
