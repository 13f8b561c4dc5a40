/*
 * Draws the page strip from a ThumbnailPageListPresenter using PageViewHolder in the small
 * item_page_thumbnail layout; a tap reports the presenter's selectedIndex and the tapped position
 * through scrollFun.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.TemplatePageView

/**
 * The strip of small pages; a tap moves the selection there through scrollFun(from, to).
 */
class ThumbnailPageRecyclerViewAdapter(
    private val presenter: EditTemplatesContract.ThumbnailPageListPresenter,
    private val scrollFun: (Int, Int) -> Unit
) : RecyclerView.Adapter<ThumbnailRecyclerViewAdapter.PageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailRecyclerViewAdapter.PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_page_thumbnail, parent, false) as TemplatePageView
        return ThumbnailRecyclerViewAdapter.PageViewHolder(view).also { holder ->
            view.setOnClickListener {
                val position = holder.bindingAdapterPosition
                // NO_POSITION (a row being removed or not yet laid out) drops the tap. The adapter
                // leaves selectedIndex as is: with 0 selected, tapping the third page calls
                // scrollFun(0, 2).
                if (position != RecyclerView.NO_POSITION) scrollFun(presenter.selectedIndex, position)
            }
        }
    }

    override fun getItemCount() = presenter.getItemCount()

    override fun onBindViewHolder(holder: ThumbnailRecyclerViewAdapter.PageViewHolder, position: Int) = presenter.onBindPage(position, holder)
}
