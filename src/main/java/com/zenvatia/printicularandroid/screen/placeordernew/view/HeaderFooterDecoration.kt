/*
 * Adds default_padding before the first adapter item and after the last one: left and right in a
 * horizontal linear list, top and bottom otherwise.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.R

/**
 * Space before the first item and after the last one of a list, along its direction.
 */
class HeaderFooterDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, gets no space.
        if (position == RecyclerView.NO_POSITION) return
        val space = view.resources.getDimensionPixelSize(R.dimen.default_padding)
        val horizontal = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        val last = (parent.adapter?.itemCount ?: 0) - 1
        if (position == 0) {
            if (horizontal) outRect.left = space else outRect.top = space
        }
        // Not an else branch, so in a one-item list the item gets space on both sides.
        if (position == last) {
            if (horizontal) outRect.right = space else outRect.bottom = space
        }
    }
}
