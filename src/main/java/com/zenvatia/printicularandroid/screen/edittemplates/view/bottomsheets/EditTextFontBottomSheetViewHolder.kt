/*
 * Rebuilds the font list on every show from the fonts the region offers, labelled by name and
 * marked when the name matches the current font's. A pick goes through change, which may refuse it
 * for overflow.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.BottomSheetOptionListBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.OptionAdapter
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The font of a text region, from the fonts offered for it.
 */
class EditTextFontBottomSheetViewHolder(
    private val binding: BottomSheetOptionListBinding,
    actionListener: BaseBottomSheetActionListener
) : TextSettingsBottomSheetViewHolder(binding.root, actionListener) {

    override fun show(configuration: TextRegionConfiguration) {
        binding.textViewTitle.setText(R.string.font)
        // Matching is by name, so with no current font the right side is null and only an option
        // whose name is also null is marked.
        binding.recyclerView.adapter = OptionAdapter(configuration.availableFonts, { it.name.orEmpty() },
            { it.name == configuration.currentSettings.fontType?.name }) { font ->
            change("edit_text_font") { it.copy(fontType = font) }
        }
    }
}
