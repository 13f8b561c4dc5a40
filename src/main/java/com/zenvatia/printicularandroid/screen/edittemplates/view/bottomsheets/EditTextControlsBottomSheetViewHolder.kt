/*
 * Holds the text region and tracker handed over by init and turns each of five buttons into a call
 * on the controls listener with that region. Every tap goes through open, which does nothing until
 * init has given a region, and logs the tap's action name before the sheet is opened.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.BottomSheetEditTextBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The text controls: text, font, size, colour and alignment, each opening its sheet for the region.
 */
class EditTextControlsBottomSheetViewHolder(
    binding: BottomSheetEditTextBinding,
    private val textEditControlsListener: DesignActionListeners.TextEditControlsListener,
    actionListener: BaseBottomSheetActionListener
) : BaseBottomSheetViewHolder(binding.root, actionListener) {

    /**
     * Null until init; it is also what regionConfiguration reports.
     */
    private var configuration: TextRegionConfiguration? = null
    private var tracker: AnalyticsTracker? = null

    override val regionConfiguration: ProductTemplateRegionConfiguration?
        get() = configuration

    init {
        binding.buttonText.setOnClickListener { open("tap_edit_text") { textEditControlsListener.onTextEditSelected(it) } }
        binding.buttonFont.setOnClickListener { open("tap_edit_font") { textEditControlsListener.onFontSelected(it) } }
        binding.buttonSize.setOnClickListener { open("tap_edit_size") { textEditControlsListener.onSizeSelected(it) } }
        binding.buttonColor.setOnClickListener { open("tap_edit_color") { textEditControlsListener.onColorSelected(it) } }
        binding.buttonAlign.setOnClickListener { open("tap_edit_alignment") { textEditControlsListener.onAlignSelected(it) } }
    }

    /**
     * May be called again for another region: later taps use the newest values, and a null
     * configuration makes every button inert again.
     */
    fun init(configuration: TextRegionConfiguration?, tracker: AnalyticsTracker?) {
        this.configuration = configuration
        this.tracker = tracker
    }

    private fun open(action: String, sheet: (TextRegionConfiguration) -> Unit) {
        val configuration = configuration ?: return
        // Reached only once a region exists, so taps before init are neither logged nor acted on.
        tracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.NAVIGATION, action, null, null)
        sheet(configuration)
    }
}
