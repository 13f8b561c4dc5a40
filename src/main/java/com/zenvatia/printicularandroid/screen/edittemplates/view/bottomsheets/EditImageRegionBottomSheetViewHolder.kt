/*
 * Edits one image region. init binds the sheet to an order item, product, photo and region
 * configuration and builds a new EditImagePresenter, which draws through updateThumbnailView. The
 * filter choice is held locally and pushed to the presenter and crop view; Done hands it over,
 * saves, and reports the configuration before hiding. While showLoading is in effect, canBeUpdated
 * answers false.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.BottomSheetEditImageBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.EditImagePresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.OptionAdapter
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings

/**
 * The image sheet: the region's photo to move and zoom, its filters, a change of photo (when the
 * item's photos can change) and Done, which saves the crop and filter into the configuration.
 */
class EditImageRegionBottomSheetViewHolder(
    private val binding: BottomSheetEditImageBinding,
    private val imageRegionConfigurationListener: DesignActionListeners.ImageRegionConfigurationListener,
    actionListener: BaseBottomSheetActionListener
) : BaseBottomSheetViewHolder(binding.root, actionListener), EditTemplatesContract.EditImageRegionView {

    /**
     * Replaced on every init; it is null before the first init, so updateAndResetView does nothing
     * then.
     */
    private var presenter: EditTemplatesContract.EditImagePresenter? = null
    /**
     * Backs regionConfiguration, so the sheet counts as updatable only after init.
     */
    private var configuration: ImageRegionConfiguration? = null
    private var photo: Photo? = null
    /**
     * The choice shown as selected; each init restarts it from configuration.filterType.
     */
    private var filter: FilterType? = null
    /**
     * True between showLoading and hideLoading.
     */
    private var loading = false

    override val regionConfiguration: ProductTemplateRegionConfiguration?
        get() = configuration

    override val templateRegionInformation: TemplateRegionInformation?
        get() = binding.cropView.regionInformation

    fun init(orderItem: V2OrderItem, product: IProduct, photo: Photo?, configuration: ImageRegionConfiguration, tracker: AnalyticsTracker?,
             whiteSpaceEnabled: Boolean, canChangePhoto: Boolean, photoPickerCallback: () -> Unit, imageFiltersDisabled: Boolean,
             onDone: () -> Unit) {
        // The old presenter is detached first so that two presenters never both drive this view.
        presenter?.unsubscribe()
        this.configuration = configuration
        this.photo = photo
        filter = configuration.filterType
        // Reset here so that a sheet re-inited after showLoading does not stay non-updatable.
        hideLoading()
        binding.recyclerViewImageFilters.visibility = if (imageFiltersDisabled) View.GONE else View.VISIBLE
        binding.buttonChangePhoto.visibility = if (canChangePhoto) View.VISIBLE else View.GONE
        // This and the Done listener are replaced on each init, so only the latest callbacks and
        // configuration run.
        binding.buttonChangePhoto.setOnClickListener { photoPickerCallback() }
        val presenter = EditImagePresenter(orderItem, product, photo, configuration, whiteSpaceEnabled).also { this.presenter = it }
        binding.buttonDone.setOnClickListener {
            // The filter is handed over before saving; then onDone runs, the listener gets the
            // configuration, and hiding reports the same configuration through onHideBottomSheet.
            presenter.setSelectedFilter(filter)
            presenter.saveRegionConfiguration()
            tracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.NAVIGATION,
                "tap_done_edit_image", null, null)
            onDone()
            imageRegionConfigurationListener.updateView(configuration)
            hideBottomSheet()
        }
        // Subscribed before drawing, so the presenter has this view when updateView(false) draws
        // the region without resetting it.
        presenter.subscribe(this)
        presenter.updateView(false)
    }

    /** Shows the configuration's (new) photo again, filling the region. */
    fun updateAndResetView() {
        presenter?.updateView(true)
    }

    fun showLoading() {
        loading = true
        binding.progressImage.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading = false
        binding.progressImage.visibility = View.GONE
    }

    /**
     * A loading sheet refuses updates even when it holds a region.
     */
    override fun canBeUpdated() = super.canBeUpdated() && !loading

    override fun setUpFilterSelector() {
        val context = rootLayout.context
        // null comes first as the "no filter" row, so picking it clears the filter.
        binding.recyclerViewImageFilters.adapter = OptionAdapter(listOf<FilterType?>(null) + FilterType.entries,
            { context.getString(it?.nameResId ?: R.string.no_filter) }, { it == filter }) { picked ->
            filter = picked
            presenter?.setSelectedFilter(picked)
            binding.cropView.setFilter(picked)
        }
    }

    override fun updateThumbnailView(settings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct, photo: Photo?,
                                     isResetting: Boolean) {
        // Nothing is drawn before init has supplied a configuration.
        val configuration = configuration ?: return
        binding.cropView.show(settings, configuration, photo, isResetting)
        // The filter is applied again after show, so the preview keeps the sheet's choice.
        binding.cropView.setFilter(filter)
    }
}
