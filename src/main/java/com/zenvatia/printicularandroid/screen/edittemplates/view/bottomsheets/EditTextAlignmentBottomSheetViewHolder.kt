/*
 * Turns each alignment button into a one-tap change of the region's alignment through change, then
 * marks the buttons again from the region's settings, so the only selected button is the one
 * matching the current alignment.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import com.zenvatia.printicularandroid.databinding.BottomSheetEditAlignmentBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The alignment of a text region: left, centre or right.
 */
class EditTextAlignmentBottomSheetViewHolder(
    private val binding: BottomSheetEditAlignmentBinding,
    actionListener: BaseBottomSheetActionListener
) : TextSettingsBottomSheetViewHolder(binding.root, actionListener) {

    private val buttons = mapOf(TextAlignment.LEFT to binding.buttonAlignLeft, TextAlignment.CENTER to binding.buttonAlignCenter,
        TextAlignment.RIGHT to binding.buttonAlignRight)

    init {
        buttons.forEach { (alignment, button) ->
            button.setOnClickListener {
                change("edit_text_alignment") { it.copy(alignment = alignment) }
                // Marking from configuration rather than from the tapped button means a change
                // refused for overflow leaves the old alignment's button selected.
                configuration?.let(::show)
            }
        }
    }

    override fun show(configuration: TextRegionConfiguration) {
        buttons.forEach { (alignment, button) -> button.isSelected = alignment == configuration.currentSettings.alignment }
    }
}
