/*
 * Draws the large page list from a ThumbnailListPresenter, and each row's TemplatePageView
 * forwards region taps to the selection listener. Its PageViewHolder serves as the
 * ThumbnailViewHolder for both lists, keeping the last bound page so that text can be updated and
 * measured against that page's regions.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.TemplatePageView
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.layout

/**
 * The pages shown large, one per screen width; a tap on a region is reported.
 */
class ThumbnailRecyclerViewAdapter(
    private val presenter: EditTemplatesContract.ThumbnailListPresenter,
    private val selectionListener: DesignActionListeners.SelectionListener?
) : RecyclerView.Adapter<ThumbnailRecyclerViewAdapter.PageViewHolder>() {

    /**
     * One page; also used by the page strip, where regions are not tapped.
     */
    class PageViewHolder(val pageView: TemplatePageView) : RecyclerView.ViewHolder(pageView), EditTemplatesContract.ThumbnailViewHolder {
        /**
         * Null until the first bind, so the breach check answers false before then.
         */
        private var page: TemplatePageConfiguration? = null

        override fun bind(page: TemplatePageConfiguration, product: IProduct, photo: Photo?, isInEditMode: Boolean, isSelected: Boolean) {
            this.page = page
            pageView.isSelected = isSelected
            pageView.bind(page, photo, isInEditMode)
        }

        override fun updateText(textRegionConfig: TextRegionConfiguration) {
            pageView.updateText(textRegionConfig)
        }

        /**
         * Lays the text out in the region's width, in page units: it breaches when taller than the
         * region. Settings of no text region of this page never breach.
         */
        override fun determineIfTextWouldBreachBounds(settings: TextRegionSettings, variant: ProductTemplateVariant): Boolean {
            // Matched by identity: the settings must be the very object held as a region's
            // currentSettings, since an equal copy does not match, and the variant must also be
            // equal.
            val configuration = page?.regionConfigurations?.filterIsInstance<TextRegionConfiguration>()
                ?.firstOrNull { it.currentSettings === settings && it.templateVariant == variant } ?: return false
            val region = configuration.productTemplateRegion
            // The width is truncated, so 300.7 lays the text out at 300; a missing width gives 0
            // and a missing height gives 0.0, so any text with height breaches. For example, text
            // 150 high against a region height of 120 returns true.
            return settings.layout((region.width ?: 0.0).toInt()).height > (region.height ?: 0.0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template_thumbnail, parent, false) as TemplatePageView
        // Set once at creation; with a null listener, region taps do nothing.
        view.onRegionClicked = { region -> selectionListener?.onItemSelected(region) }
        return PageViewHolder(view)
    }

    override fun getItemCount() = presenter.getItemCount()

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) = presenter.onBindThumbnail(position, holder)
}
