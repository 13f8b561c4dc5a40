/*
 * Feeds a RecyclerView with full-size images of one cart item. The photo list is fixed when the
 * adapter is built; each page inflates item_zoomed_cart_image and Glide loads the photo's URI into
 * it.
 */
package com.zenvatia.printicularandroid.screen.zoomedcart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.OrderItem

/**
 * One page per image of a cart item: its photo, or for a designer print either the design itself
 * (the preview) or the photos it is made with.
 */
class ZoomedCartItemsRvAdapter(
    orderItem: OrderItem,
    shouldShowDesignerPrintPreview: Boolean
) : RecyclerView.Adapter<ZoomedCartItemsRvAdapter.ViewHolder>() {

    /**
     * Only a designer print with the preview off shows its related photos; every other item shows
     * its own photo, and a null photo gives zero pages.
     */
    private val photos: List<Photo> = when {
        orderItem.isDesignerPrint && !shouldShowDesignerPrintPreview ->
            (orderItem.originalPhoto as DesignerPrintsPhoto).relatedPhotos
        else -> listOfNotNull(orderItem.photo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_zoomed_cart_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item layout's root must be an ImageView, or this cast throws.
        val imageView = holder.itemView as ImageView
        // into() replaces any load still running on a recycled view, so a fast scroll doesn't show
        // a stale image.
        Glide.with(imageView).load(photos[position].uri).placeholder(R.drawable.img_placeholder).into(imageView)
    }

    override fun getItemCount(): Int = photos.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
