/*
 * Shares the edit flow of every text setting sheet: init stores the region, its edit listener and
 * the tracker, hides the error and calls the subclass's show. Subclasses call change on user input
 * and, when it returns false, call show again to put their views back to the stored settings.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings

/**
 * A sheet that changes one setting of a text region. A change that would make the text overflow
 * its region is not made (errorView says so); one that is made redraws the region.
 */
abstract class TextSettingsBottomSheetViewHolder(
    rootLayout: MaterialCardView,
    actionListener: BaseBottomSheetActionListener,
    private val errorView: TextView? = null
) : BaseBottomSheetViewHolder(rootLayout, actionListener) {

    /**
     * Null until init; before then change does nothing and returns false.
     */
    protected var configuration: TextRegionConfiguration? = null
    private var editListener: DesignActionListeners.TextRegionConfigEditListener? = null
    private var tracker: AnalyticsTracker? = null

    override val regionConfiguration: ProductTemplateRegionConfiguration?
        get() = configuration

    fun init(configuration: TextRegionConfiguration, editListener: DesignActionListeners.TextRegionConfigEditListener,
             tracker: AnalyticsTracker?) {
        this.configuration = configuration
        this.editListener = editListener
        this.tracker = tracker
        errorView?.visibility = View.GONE
        show(configuration)
    }

    /** Shows the region's current settings. */
    protected abstract fun show(configuration: TextRegionConfiguration)

    /** Makes the change unless the text would overflow; true when made. */
    protected fun change(action: String, change: (TextRegionSettings) -> TextRegionSettings): Boolean {
        val configuration = configuration ?: return false
        val previous = configuration.currentSettings
        // The new settings go into the configuration before the check because
        // wouldUpdateBreachBounds takes the whole configuration. The lambda gets a copy, so
        // previous stays untouched for the rollback.
        configuration.currentSettings = change(previous.copy())
        if (editListener?.wouldUpdateBreachBounds(configuration) == true) {
            // Rollback restores the very object held before, so a refused change leaves the
            // configuration as it was.
            configuration.currentSettings = previous
            errorView?.visibility = View.VISIBLE
            return false
        }
        errorView?.visibility = View.GONE
        // Only accepted changes are logged and redrawn; a refusal shows only in errorView.
        tracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.NAVIGATION, action, null, null)
        editListener?.updateView(configuration)
        return true
    }
}
