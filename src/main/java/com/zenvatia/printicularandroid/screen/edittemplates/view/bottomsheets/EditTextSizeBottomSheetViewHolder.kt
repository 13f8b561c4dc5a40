/*
 * Maps the seek bar onto text sizes, where progress 0 is minimum and each step adds one. show sets
 * minimum, the bar's range and its position from the region. Any later move tries change, and a
 * refused size makes show put the bar back.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.widget.SeekBar
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.zenvatia.printicularandroid.databinding.BottomSheetEditTextSizeBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The size of a text region's text, from the minimum text size up to twice the region's own
 * size; a size whose text would not fit is taken back.
 */
class EditTextSizeBottomSheetViewHolder(
    private val binding: BottomSheetEditTextSizeBinding,
    actionListener: BaseBottomSheetActionListener
) : TextSettingsBottomSheetViewHolder(binding.root, actionListener, binding.textViewError) {

    /**
     * Offset between bar progress and text size, recomputed on every show.
     */
    private var minimum = 1
    private var showing = false

    init {
        binding.seekBarSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (showing) return
                if (!change("edit_text_size") { it.copy(size = minimum + progress) }) {
                    configuration?.let(::show)
                } else {
                    binding.textViewSize.text = (minimum + progress).toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    override fun show(configuration: TextRegionConfiguration) {
        showing = true
        val size = configuration.currentSettings.size
        val regionSize = (configuration.productTemplateRegion as? ProductTemplateTextRegion)?.size?.toInt() ?: size
        // Capped at the current size so the starting progress, size minus minimum, is never
        // negative.
        minimum = (configuration.minimumTextSize ?: 1).coerceAtMost(size)
        // Example: region size 20, current size 14 and minimum text size 8 give max 20*2-8 = 32,
        // so the far end of the bar is size 8+32 = 40, twice the larger size.
        binding.seekBarSize.max = maxOf(regionSize, size) * 2 - minimum
        binding.seekBarSize.progress = size - minimum
        binding.textViewSize.text = size.toString()
        showing = false
    }
}
