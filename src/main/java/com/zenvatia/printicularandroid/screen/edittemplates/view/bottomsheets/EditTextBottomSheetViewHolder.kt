/*
 * Feeds every edit of the field into the region's text through change, and when change refuses it,
 * calls show to write the stored text back into the field. The showing flag tells those setText
 * calls apart from typing.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.text.Editable
import android.text.TextWatcher
import com.zenvatia.printicularandroid.databinding.BottomSheetEnterTextBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The text of a text region, typed in; text that would not fit is taken back.
 */
class EditTextBottomSheetViewHolder(
    private val binding: BottomSheetEnterTextBinding,
    actionListener: BaseBottomSheetActionListener
) : TextSettingsBottomSheetViewHolder(binding.root, actionListener, binding.textViewError) {

    /**
     * True only while show writes into the field, so the watcher ignores the echo of setText
     * instead of treating it as a new edit.
     */
    private var showing = false

    init {
        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (showing) return
                val text = s?.toString().orEmpty()
                if (!change("edit_text") { it.copy(text = text) }) {
                    configuration?.let(::show)
                }
            }
        })
    }

    override fun show(configuration: TextRegionConfiguration) {
        showing = true
        val text = configuration.currentSettings.text.orEmpty()
        binding.editText.setText(text)
        // Puts the cursor after the last character, so typing after a refused edit goes on at the
        // end.
        binding.editText.setSelection(text.length)
        showing = false
    }
}
