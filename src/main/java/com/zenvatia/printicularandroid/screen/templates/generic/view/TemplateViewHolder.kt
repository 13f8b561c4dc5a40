package com.zenvatia.printicularandroid.screen.templates.generic.view

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.zenvatia.printicularandroid.GlideApp
import com.zenvatia.printicularandroid.databinding.ItemTemplateBinding
import com.zenvatia.printicularandroid.screen.templates.generic.TemplateContract
import com.zenvatia.printicularandroid.screen.templates.toggleVisibility

class TemplateViewHolder(binding: ItemTemplateBinding) : RecyclerView.ViewHolder(binding.root),
    TemplateContract.ListView {
    private val img: ImageView = binding.imgTemplate
    internal val coverThumbImg: ImageView = binding.imgCoverThumb
    private val frameSelection: FrameLayout = binding.frameThumbnail

    /**
     * Reads the cover view's measured size, which is 0 before layout, so this runs once the cover
     * image has loaded and the cover is laid out. Only the first image region is used, and an empty
     * list throws.
     */
    override fun clipPreviewBounds(page: ProductTemplatePage) {

        // scale from page coordinates to the cover thumbnail's pixel size
        val widthScale = coverThumbImg.width / page.width.toDouble()
        val heightScale = coverThumbImg.height / page.height.toDouble()

        val imageRegion = page.productTemplateImageRegions[0]

        // Example: page width 1000 and cover width 300 give scale 0.3. A region at x=100 with
        // width 600 gets left margin 30, width 180 and right margin 90, totalling 300. Truncation
        // can leave the sum a pixel short.
        val marginLeft = imageRegion.x * widthScale
        val marginTop = imageRegion.y * heightScale
        val marginRight = ((page.width - imageRegion.x) - imageRegion.width) * widthScale
        val marginBottom = ((page.height - imageRegion.y) - imageRegion.height) * heightScale

        val params = img.layoutParams as ViewGroup.MarginLayoutParams
        params.height = (imageRegion.height * heightScale).toInt()
        params.width = (imageRegion.width * widthScale).toInt()
        params.leftMargin = marginLeft.toInt()
        params.topMargin = marginTop.toInt()
        params.rightMargin = marginRight.toInt()
        params.bottomMargin = marginBottom.toInt()
        img.layoutParams = params
    }

    override fun setCoverPreview(page: ProductTemplatePage, imageUrl: String) {
        // thumbnail size should be relative to page size by just a certain factor
        val thumbWidth = THUMB_SCALE * page.width
        val thumbHeight = THUMB_SCALE * page.height
        GlideApp.with(coverThumbImg).load(page.productTemplateTemplates.url)
            .override(thumbWidth.toInt(), thumbHeight.toInt())
            .fitCenter()
            .into(object : DrawableImageViewTarget(coverThumbImg) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    super.onResourceReady(resource, transition)
                    // once the cover is laid out, fit the image region over it and load the photo
                    coverThumbImg.doOnLayout { clipPreviewBounds(page) }
                    // The photo loads only after the cover succeeds. If the cover fails, neither
                    // bounds nor photo are set.
                    setPreviewImage(page, imageUrl)
                }
            })
    }

    internal fun setPreviewImage(page: ProductTemplatePage, imageUrl: String) {
        val imageRegion = page.productTemplateImageRegions[0]
        // thumbnail size should be relative to region size by just a certain factor
        val thumbWidth = THUMB_SCALE * imageRegion.width
        val thumbHeight = THUMB_SCALE * imageRegion.height

        GlideApp.with(img).load(imageUrl).priority(Priority.IMMEDIATE)
            .override(thumbWidth.toInt(), thumbHeight.toInt())
            .centerCrop().into(img)
    }

    override fun setSelectedFrameEnabled(enabled: Boolean) {
        frameSelection.toggleVisibility(enabled)
    }

    companion object {
        const val THUMB_SCALE = 0.3
    }
}
