/*
 * Lays out one printed page as a ViewGroup: the page art comes first, then one child per image or
 * text region, in the page's order, so later regions draw on top. bind() rebuilds all children and
 * must come before layout. onMeasure derives scale (view px per page unit) from the padded space
 * and the page size, sizes every child in page units times that scale and resizes the text.
 * onLayout centres the page and places each region at its page position. Photos placed by hand get
 * their configuration's matrix when they load and again on every layout, because the scale may
 * change after the load.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import kotlin.math.min

/**
 * Draws one page as it will print: the template page's art, the photo in each image region (as
 * placed, or filling the region until placed by hand, with its filter) and the text of each text
 * region (font, size, colour, alignment). A page without a template is its one image region. The
 * page is fitted inside the padding, centred; a tap on a region is reported.
 */
class TemplatePageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * Read by bind(): views are clickable only if a listener was set before binding.
     */
    var onRegionClicked: ((ProductTemplateRegion) -> Unit)? = null

    /**
     * The art is stretched to the exact page box that onMeasure gives it.
     */
    private val art = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    /**
     * Insertion order keeps the regions in page order, for both child order and the text resizing
     * in onMeasure; lookups go by the configuration's equality.
     */
    private val regionViews = linkedMapOf<ProductTemplateRegionConfiguration, View>()
    private var page: TemplatePageConfiguration? = null
    /**
     * Page size in page units; 1 before any bind, so the divisions in onMeasure never use zero.
     */
    private var pageWidth = 1f
    private var pageHeight = 1f
    private val selectionStroke = resources.getDimensionPixelSize(R.dimen.selection_stroke)

    /** View px per page unit, once laid out. */
    var scale = 0f
        /**
         * Stays 0 until the first measure; every child size and text size is a page size times
         * this.
         */
        private set

    /**
     * Shows the page; photo is drawn in image regions that have none (a photo book's cover photo).
     * In edit mode the page's selected region is outlined.
     */
    fun bind(page: TemplatePageConfiguration, photo: Photo?, isInEditMode: Boolean) {
        this.page = page
        // Starts from no children each time, adding the art first so it draws beneath the regions.
        removeAllViews()
        regionViews.clear()
        addView(art)
        val templatePage = page.page
        if (templatePage != null) {
            pageWidth = templatePage.width.toFloat()
            pageHeight = templatePage.height.toFloat()
            // The template's art is preferred over the page's raster image.
            val url = templatePage.productTemplateTemplates?.url ?: templatePage.rasterUrl
            // Clears the previous page's art so it does not show while the new one loads; white
            // shows until then, or always when there is no URL.
            art.setImageDrawable(null)
            art.setBackgroundColor(Color.WHITE)
            if (url != null) Glide.with(this).load(url).into(art)
        } else {
            // Without a template, the page is the size of its first region, or 1 by 1 when that
            // size is unknown.
            val region = page.regionConfigurations.firstOrNull()?.productTemplateRegion
            pageWidth = (region?.width ?: 1.0).toFloat()
            pageHeight = (region?.height ?: 1.0).toFloat()
            art.setImageDrawable(null)
            art.setBackgroundColor(Color.WHITE)
        }
        for (configuration in page.regionConfigurations) {
            // Configurations that are neither image nor text get no view.
            val view = when (configuration) {
                is ImageRegionConfiguration -> ImageView(context).also { bindImage(it, configuration, photo) }
                is TextRegionConfiguration -> TextView(context).also { bindText(it, configuration) }
                else -> continue
            }
            view.setOnClickListener { onRegionClicked?.invoke(configuration.productTemplateRegion) }
            // Fixed when bound: a listener set later needs another bind to make regions clickable.
            view.isClickable = onRegionClicked != null
            regionViews[configuration] = view
            addView(view)
        }
        // Only the selected region gets an outline, and only in edit mode.
        showSelection(isInEditMode)
        requestLayout()
    }

    /** Redraws the text region of that configuration. */
    fun updateText(configuration: TextRegionConfiguration) {
        (regionViews[configuration] as? TextView)?.let { bindText(it, configuration) }
    }

    /** The view that draws the region of that configuration, or null. */
    fun viewOf(configuration: ProductTemplateRegionConfiguration): View? = regionViews[configuration]

    private fun showSelection(isInEditMode: Boolean) {
        val selected = page?.selectedRegion
        // A region is selected when its region equals the page's selectedRegion.
        regionViews.forEach { (configuration, view) ->
            view.foreground = if (isInEditMode && configuration.productTemplateRegion == selected) outline() else null
        }
    }

    private fun outline(): Drawable = GradientDrawable().apply {
        // A stroke with no fill, so the region's content shows through the outline.
        setStroke(selectionStroke, context.getColor(R.color.region_selected))
    }

    private fun bindImage(view: ImageView, configuration: ImageRegionConfiguration, photo: Photo?) {
        // The filter is applied even when there is no photo to load.
        view.colorFilter = configuration.filterType?.colorFilter()
        // The configuration's own photo wins over the page photo; with neither, the region stays
        // blank.
        val uri = (configuration.photo ?: photo)?.uri ?: return
        // Fills the region until a placement exists.
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(this).load(uri).into(object : CustomViewTarget<ImageView, Drawable>(view) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // A hand-placed photo switches to the configuration's matrix; if this runs before
                // the first measure, scale is 0 and onLayout applies the matrix again.
                if (configuration.hasBeenEdited && resource.intrinsicWidth > 0) {
                    view.scaleType = ImageView.ScaleType.MATRIX
                    view.imageMatrix = configuration.viewMatrix(resource.intrinsicWidth, scale)
                }
                view.setImageDrawable(resource)
            }

            // A failed load leaves the region without a photo.
            override fun onLoadFailed(errorDrawable: Drawable?) = Unit

            // When Glide clears the request, the region shows its placeholder.
            override fun onResourceCleared(placeholder: Drawable?) = view.setImageDrawable(placeholder)
        })
    }

    private fun bindText(view: TextView, configuration: TextRegionConfiguration) {
        val settings = configuration.currentSettings
        view.text = settings.text
        view.setTextColor(settings.color())
        view.typeface = settings.typeface()
        view.gravity = settings.alignment.layoutAlignment.gravity() or Gravity.CENTER_VERTICAL
        view.includeFontPadding = false
        view.setPadding(0, 0, 0, 0)
        // The tag holds the text size in page units.
        view.tag = settings.size
        // Before the first measure, scale is 0 and onMeasure sets the size instead.
        if (scale > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.size * scale)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // With no height limit, the height follows the page shape: 1000 px wide with no padding on
        // a 200 by 300 page gives 1500.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            ((width - paddingLeft - paddingRight) * pageHeight / pageWidth).toInt() + paddingTop + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        // The largest scale that fits both ways: 1000 by 1200 px for a 200 by 300 page gives
        // min(5, 4) = 4. Padding larger than the view gives 0, not a negative scale. Every text
        // region is resized to this scale on each measure.
        scale = min((width - paddingLeft - paddingRight) / pageWidth, (height - paddingTop - paddingBottom) / pageHeight).coerceAtLeast(0f)
        (regionViews.keys.filterIsInstance<TextRegionConfiguration>()).forEach { configuration ->
            (regionViews[configuration] as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, configuration.currentSettings.size * scale)
        }
        // The art fills the whole page box.
        measureChild(art, pageWidth, pageHeight)
        regionViews.forEach { (configuration, view) ->
            val region = configuration.productTemplateRegion
            // A region side that is unknown measures 0.
            measureChild(view, (region.width ?: 0.0).toFloat(), (region.height ?: 0.0).toFloat())
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Pixel sizes are truncated, so regions can be up to a pixel smaller than the scaled page
     * size.
     */
    private fun measureChild(view: View, width: Float, height: Float) {
        view.measure(MeasureSpec.makeMeasureSpec((width * scale).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((height * scale).toInt(), MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Centres the page in the padded space: 1000 px wide with an 800 px page gives left =
        // padding + 100.
        val left = paddingLeft + ((r - l - paddingLeft - paddingRight) - pageWidth * scale) / 2
        val top = paddingTop + ((b - t - paddingTop - paddingBottom) - pageHeight * scale) / 2
        art.layout(left.toInt(), top.toInt(), left.toInt() + art.measuredWidth, top.toInt() + art.measuredHeight)
        // Without a template, the one region is the page, so it sits at the page's corner.
        val onTemplate = page?.page != null
        regionViews.forEach { (configuration, view) ->
            val region = configuration.productTemplateRegion
            val x = if (onTemplate) left + (region.x ?: 0.0).toFloat() * scale else left
            val y = if (onTemplate) top + (region.y ?: 0.0).toFloat() * scale else top
            view.layout(x.toInt(), y.toInt(), x.toInt() + view.measuredWidth, y.toInt() + view.measuredHeight)
            val drawable = (view as? ImageView)?.drawable
            if (configuration is ImageRegionConfiguration && configuration.hasBeenEdited && drawable != null && drawable.intrinsicWidth > 0) {
                // Reapplied on each layout because the scale may have changed since the photo
                // loaded.
                view.imageMatrix = configuration.viewMatrix(drawable.intrinsicWidth, scale)
            }
        }
    }
}
