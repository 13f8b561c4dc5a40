/*
 * Rebuilds the colour list on every show. Each option is labelled by its hex and marked when that
 * hex equals the selected colour's. A pick goes through change, which may refuse it for overflow.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.graphics.Color
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.BottomSheetOptionListBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.OptionAdapter
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The colour of a text region, from the colours offered for it.
 */
class EditTextColorBottomSheetViewHolder(
    private val binding: BottomSheetOptionListBinding,
    actionListener: BaseBottomSheetActionListener
) : TextSettingsBottomSheetViewHolder(binding.root, actionListener) {

    override fun show(configuration: TextRegionConfiguration) {
        binding.textViewTitle.setText(R.string.text_color)
        binding.recyclerView.adapter = OptionAdapter(configuration.availableColors, { it.hex.orEmpty() },
            { it.hex == configuration.currentSettings.selectedColor.hex }, { image, color: IColor ->
                image.setImageDrawable(null)
                // The drawable is cleared first so the row shows only the colour; a hex that
                // Color.parseColor rejects, or a null one, makes runCatching fall back to
                // transparent instead of throwing out of the list.
                image.setBackgroundColor(runCatching { Color.parseColor(color.hex) }.getOrDefault(Color.TRANSPARENT))
            }) { color -> change("edit_text_color") { it.copy(selectedColor = color) } }
    }
}
