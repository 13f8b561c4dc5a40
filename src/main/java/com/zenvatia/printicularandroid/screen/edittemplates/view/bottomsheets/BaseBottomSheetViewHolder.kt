/*
 * Drives a card's BottomSheetBehavior for a template-editor sheet: it is created hidden, shown by
 * peek or half expand, and hidden with a report to the action listener. Subclasses supply
 * regionConfiguration, which decides canBeUpdated and is what the hide report carries.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration

/**
 * A bottom sheet of the template editor. It starts hidden; peeking counts as its collapsed state.
 * It can be updated once it holds a region to edit.
 */
abstract class BaseBottomSheetViewHolder(
    val rootLayout: MaterialCardView,
    private val actionListener: BaseBottomSheetActionListener
) : DefaultLifecycleObserver {

    protected val behavior: BottomSheetBehavior<MaterialCardView> = BottomSheetBehavior.from(rootLayout)

    /** The region the sheet edits, or null. */
    protected open val regionConfiguration: ProductTemplateRegionConfiguration? = null

    /**
     * isHideable is set first so that the hidden state can take effect.
     */
    init {
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    open fun canBeUpdated(): Boolean = regionConfiguration != null

    fun peekBottomSheet() {
        // Visibility is set as well, so a card left GONE or INVISIBLE appears; changing the
        // behavior state alone would not show it.
        rootLayout.visibility = View.VISIBLE
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun halfExpandBottomSheet() {
        rootLayout.visibility = View.VISIBLE
        behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    fun hideBottomSheet() {
        // The state changes only while the sheet is hideable, but the listener is told either way,
        // with null when there is no region.
        if (behavior.isHideable) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        actionListener.onHideBottomSheet(regionConfiguration)
    }
}
