/*
 * Binds a generic list of options into item_option rows, each with label text, an optional picture
 * and a selected state taken from isSelected; a tap runs onClick and then redraws every row.
 * append grows the list in place.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.R

/**
 * A row of choices (sizes, designs, filters, tags, fonts, colours): each with a label and, when
 * bindImage draws one, a picture; the selected ones are outlined, and a tap is reported.
 */
class OptionAdapter<T>(
    items: List<T>,
    private val label: (T) -> String,
    private val isSelected: (T) -> Boolean,
    private val bindImage: ((ImageView, T) -> Unit)? = null,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<OptionAdapter.ViewHolder>() {

    /**
     * A copy of the given list, so appending never touches the caller's list.
     */
    val items: MutableList<T> = items.toMutableList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image_view_option)
        val text: TextView = view.findViewById(R.id.text_view_option)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text.text = label(item)
        holder.itemView.isSelected = isSelected(item)
        // Without bindImage the picture is removed from the layout, leaving the row to the label.
        holder.image.visibility = if (bindImage != null) View.VISIBLE else View.GONE
        bindImage?.invoke(holder.image, item)
        // Set again on every bind and capturing this row's item, so a recycled row reports the
        // item it now shows.
        holder.itemView.setOnClickListener {
            onClick(item)
            // The tap may move the selection to another row, so every row re-reads isSelected.
            notifyDataSetChanged()
        }
    }

    fun append(more: List<T>) {
        val start = items.size
        items.addAll(more)
        // With 10 items, appending 3 inserts positions 10 to 12; an empty list inserts nothing.
        notifyItemRangeInserted(start, more.size)
    }
}
