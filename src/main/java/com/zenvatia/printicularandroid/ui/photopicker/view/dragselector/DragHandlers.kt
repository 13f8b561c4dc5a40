/*
 * Turns drag gestures over a photo grid into selection changes and auto-scrolling. A drag starts
 * on the photo under the finger, and that photo's current state decides whether the drag adds or
 * removes photos. Each move recomputes the whole selection for the range from the start photo to
 * the photo under the finger, then reports only the photos whose membership differs from the last
 * computed selection through the state's toggle callback. The same move sets a scroll speed from
 * the finger's distance to the viewport edges, and an effect keyed on that speed keeps scrolling
 * the grid.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view.dragselector

import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toIntRect
import com.zenvatia.photokit.models.Photo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

fun Modifier.dragHandler(
    photos: List<Photo>,
    state: CustomDragSelectState,
    enableAutoScroll: Boolean = true,
    autoScrollThreshold: Float? = null,
    enableHaptics: Boolean = true,
    hapticFeedback: HapticFeedback? = null,
): Modifier = composed {
    val autoScrollThreshold = autoScrollThreshold ?: GridDragSelectDefaults.autoScrollThreshold
    if (enableAutoScroll) {
        val autoScrollSpeed = state.autoScrollSpeed.value
        // Because the effect is keyed on the speed, each new speed cancels the running loop and
        // starts another. A speed of zero ends it without scrolling; otherwise it scrolls by the
        // current speed in pixels every 10 ms.
        LaunchedEffect(autoScrollSpeed) {
            if (state.autoScrollSpeed.value != 0f)
                while (isActive) {
                    state.gridState.scrollBy(state.autoScrollSpeed.value)
                    delay(10)
                }
        }
    }
    // When haptics are disabled this is null, so the later safe call does nothing.
    val hapticFeedback = if (enableHaptics)
        hapticFeedback ?: GridDragSelectDefaults.hapticsFeedback
    else null
    // The drag handler decides whether to select or deselect
    var addMode = true

    // Holds the selection computed on the previous move, so the next move can find which photos
    // changed.
    var previousSelected: List<Photo> = emptyList<Photo>()
    // Grid items ahead of the photos (the partial-access hint) shift grid indexes off photo indexes.
    val itemsBeforePhotos = { state.gridState.layoutInfo.totalItemsCount - photos.size }
    // Keyed on photos, so the gesture detector restarts when the list changes.
    pointerInput(photos) {
        detectDragGestures(
            onDragStart = { offset ->
                state.gridState.itemIndexAtPosition(offset)
                    ?.minus(itemsBeforePhotos())?.let { photoIndex ->
                        photos.getOrNull(photoIndex)?.let { photo ->
                            addMode = !state.selected.contains(photo)
                            hapticFeedback?.performHapticFeedback(HapticFeedbackType.LongPress)
                            state.startDrag(photo, photoIndex)
                        }
                    }
            },
            onDragEnd = { state.stopDrag() },
            onDragCancel = { state.stopDrag() },
            onDrag = { change, _ ->
                state.whenDragging { _, dragState ->
                    // Constantly update the auto-scroll speed while dragging
                    state.autoScrollSpeed.value =
                        calculateScrollSpeed(state.gridState, change, autoScrollThreshold)

                    // Update the selection if the gesture corresponds to a photo
                    state.gridState.getPhotoPosition(change.position)
                        ?.minus(itemsBeforePhotos())?.let { photoPosition ->
                            val newSelection = getSelectedPhotos(
                                photos = photos,
                                addMode = addMode,
                                photoPosition = photoPosition,
                                dragState = dragState,
                                isSelected = { photo -> state.selected.contains(photo) },
                            )

                            Log.d("Robin", "newSelection: ${newSelection.size} selected: ${state.selected.size}")
                            val all = newSelection + previousSelected
                            // Keeps ids that appear in only one of the two lists, which is their
                            // symmetric difference. For example, previous {A,B} and new {B,C} give
                            // {A,C}: A is reported as false and C as true.
                            val diff = all.groupBy { photo -> photo.id }.filter { group -> group.value.size == 1 }.flatMap { group -> group.value }
                            Log.d("Robin", "diff: ${diff.size}")
                            diff.forEach { photo ->
                                state.onPhotoToggled?.invoke(photo, newSelection.contains(photo))
                            }
                            previousSelected = newSelection

                            // This runs after the selection is built, because getSelectedPhotos
                            // reads dragState.current as the range of the previous move.
                            state.updateDrag(photoPosition)
                        }
                }
            }
        )
    }
}

/**
 * Returns a scroll speed gradient based on the position of [change].
 *
 * The scroll speed accelerates as the gesture approaches the viewport bounds, and decelerates as it approaches
 * the [autoScrollThreshold].
 */
private fun calculateScrollSpeed(
    state: LazyGridState, change: PointerInputChange, autoScrollThreshold: Float
): Float {
    // With a viewport height of 1000 and a threshold of 100, y=950 gives a speed of 50 (down) and
    // y=30 gives -70 (up).
    val distFromBottom = state.layoutInfo.viewportSize.height - change.position.y
    return when {
        distFromBottom < autoScrollThreshold -> autoScrollThreshold - distFromBottom
        change.position.y < autoScrollThreshold -> -(autoScrollThreshold - change.position.y)
        else -> 0f
    }
}

/**
 * Shifts the hit point into each item's own coordinates. The result is a grid index, so it still
 * counts the items ahead of the photos.
 */
private fun LazyGridState.itemIndexAtPosition(hitPoint: Offset): Int? {
    return layoutInfo.visibleItemsInfo.find { itemInfo ->
        itemInfo.size.toIntRect().contains(hitPoint.round() - itemInfo.offset)
    }?.index
}

/**
 * When no item is hit but the finger is below the last item, the result is the last index, so
 * dragging into empty space past the end reaches the final photo.
 */
private fun LazyGridState.getPhotoPosition(hitPoint: Offset): Int? {
    val index = itemIndexAtPosition(hitPoint)
    return if (index == null) {
        if (isPastLastPhoto(this, hitPoint)) {
            layoutInfo.totalItemsCount - 1
        } else {
            null
        }
    } else {
        index
    }
}

private fun isPastLastPhoto(lazyGridState: LazyGridState, hitPoint: Offset): Boolean {
    lazyGridState.layoutInfo.visibleItemsInfo.lastOrNull()
        ?.takeIf { it.index == lazyGridState.layoutInfo.totalItemsCount - 1 }
        ?.let {
            // Compares only against the top edge of the last item, and only while that item is
            // visible.
            if (hitPoint.y > it.offset.y) {
                return true
            }
        }
    return false
}

internal fun getSelectedPhotos(
    photos: List<Photo>,
    addMode: Boolean,
    photoPosition: Int,
    dragState: CustomDragState,
    isSelected: (Photo) -> Boolean,
): List<Photo> = ArrayList<Photo>().apply {
    val (initial, current) = dragState.initial to dragState.current
    // In add mode, with initial 2, previous current 5 and new position 3: indexes 2 and 3 are
    // selected, while 4 and 5 lie in the old range and drop out. A selected index 7 outside both
    // ranges stays selected.
    photos.forEachIndexed { index, photo ->
        val isInDragRange = index in initial..photoPosition ||
                index in photoPosition..initial
        val wasInPreviousRange = index in initial..current ||
                index in current..initial
        val staysSelected = isSelected(photo) && !wasInPreviousRange
        val shouldSelect = if (addMode) isInDragRange || staysSelected
        else staysSelected && !isInDragRange

        if (shouldSelect) {
            add(photo)
        }
    }
}
