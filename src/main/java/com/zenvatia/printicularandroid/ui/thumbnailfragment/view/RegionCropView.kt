/*
 * Shows one image region's photo in a view shaped by the settings' aspect ratio and lets the user
 * pan and pinch it. show() applies the settings and starts a Glide load; the loaded image arrives
 * through setImageDrawable, which, like onSizeChanged, clears the placed flag and calls place().
 * place() does nothing until both an image and a size exist, so whichever comes last sets the
 * starting matrix: the configuration's saved one, or a centred fill. After that, only the gesture
 * listeners change the shared matrix until the next image or size change. regionInformation reads
 * the matrix back with its translation in units of the fill scale.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import kotlin.math.max
import kotlin.math.min

/**
 * Shows the photo of one image region in the region's shape, where the user moves and zooms it
 * (when cropping is enabled). It starts where the configuration placed the photo, or filling the
 * region until the photo has been placed by hand or when resetting.
 */
class RegionCropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private var settings: ThumbnailViewSettings? = null
    private var configuration: ImageRegionConfiguration? = null
    /**
     * When true, place() ignores a saved placement and fills the region instead.
     */
    private var resetting = false
    /**
     * Keeps place() from overwriting the user's gestures; only a new image or a new size clears
     * it.
     */
    private var placed = false
    /**
     * The one matrix that place(), both gesture listeners and regionInformation share; it is
     * assigned to imageMatrix after every change.
     */
    private val current = Matrix()
    private val overlayPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.canvas_wrap_overlay) }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scaling about the pinch's focus keeps the point between the fingers still; each
            // event multiplies the scale by that event's factor.
            current.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            imageMatrix = current
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX and distanceY are the previous position minus the new one, so they are
            // negated to move the photo with the finger.
            current.postTranslate(-distanceX, -distanceY)
            imageMatrix = current
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun show(settings: ThumbnailViewSettings, configuration: ImageRegionConfiguration, photo: Photo?, isResetting: Boolean) {
        this.settings = settings
        this.configuration = configuration
        resetting = isResetting
        setBackgroundColor(settings.backgroundColor)
        // With a shadow, the view is raised by half the default padding.
        elevation = if (settings.shadowEnabled) resources.getDimension(R.dimen.default_padding) / 2 else 0f
        foreground = settings.frameResource?.let { ContextCompat.getDrawable(context, it) }
        setFilter(configuration.filterType)
        // Drops the previous photo, which also clears placed, so the next image is placed anew.
        setImageDrawable(null)
        requestLayout()
        // The configuration's own photo wins over the given one; with neither, the view stays
        // empty.
        val uri = (configuration.photo ?: photo)?.uri ?: return
        Glide.with(this).load(uri).into(this)
    }

    fun setFilter(filter: FilterType?) {
        colorFilter = filter?.colorFilter()
    }

    /** The view's size, the photo's loaded size and the matrix, with translations in photo-fill units. */
    val regionInformation: TemplateRegionInformation?
        get() {
            val image = drawable ?: return null
            // Null until the view is measured and an image with a known size is loaded.
            if (width == 0 || height == 0 || image.intrinsicWidth <= 0) return null
            val values = FloatArray(9).also { current.getValues(it) }
            // The scale that fills the view. For a 400 by 300 view and an 800 by 400 image it is
            // max(0.5, 0.75) = 0.75, and the translations are divided by it.
            val fill = max(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
            return TemplateRegionInformation(width.toFloat(), height.toFloat(), image.intrinsicWidth.toFloat(),
                image.intrinsicHeight.toFloat(), values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], values[Matrix.MSKEW_X],
                values[Matrix.MSKEW_Y], values[Matrix.MTRANS_X] / fill, values[Matrix.MTRANS_Y] / fill,
                values[Matrix.MPERSP_0], values[Matrix.MPERSP_1], values[Matrix.MPERSP_2])
        }

    /**
     * Every new image, null included, is placed from scratch once the view has a size.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        placed = false
        place()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val ratio = settings?.aspectRatio ?: 1f
        // The height follows the width and ratio but is capped at half the screen height, and the
        // width then shrinks to keep the ratio. For width 1000, ratio 0.5 and a 1600 px screen,
        // the height is min(2000, 800) = 800 and the width is min(1000, 400) = 400.
        val height = min(width / ratio, resources.displayMetrics.heightPixels / 2f).toInt()
        setMeasuredDimension(min(width, (height * ratio).toInt()), height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The matrix is in view pixels, so a new size needs a new placement.
        placed = false
        place()
    }

    private fun place() {
        val image = drawable
        val configuration = configuration
        // Returns until an image, a configuration and a size all exist, so it runs fully only once
        // for each image and size.
        if (placed || image == null || configuration == null || width == 0 || height == 0 || image.intrinsicWidth <= 0) return
        if (configuration.hasBeenEdited && !resetting) {
            // Compares the view size saved with the placement to the current one; a missing saved
            // side counts as the current size. Saved 800 px wide and now 400 gives 2 units per
            // pixel, so the matrix is built at scale 0.5.
            val unitsPerPixel = min((configuration.viewWidth ?: width.toFloat()) / width, (configuration.viewHeight ?: height.toFloat()) / height)
            current.set(configuration.viewMatrix(image.intrinsicWidth, 1f / unitsPerPixel))
        } else {
            // Centre-crop fill. For a 400 by 300 view and an 800 by 400 image, fill is 0.75, the
            // photo becomes 600 by 300, and the translation is (-100, 0).
            val fill = max(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
            current.setScale(fill, fill)
            current.postTranslate((width - image.intrinsicWidth * fill) / 2, (height - image.intrinsicHeight * fill) / 2)
        }
        imageMatrix = current
        placed = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without cropping, touches get the image view's default handling.
        if (settings?.croppingEnabled != true) return super.onTouchEvent(event)
        // Keeps a scrolling parent from taking over a drag or pinch that started here.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Both detectors see every event, so a pinch and a drag can move the photo in the same
        // gesture.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Consumes every event so the rest of the gesture keeps arriving.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val settings = settings ?: return
        if (!settings.canvasOverlayEnabled) return
        // The wrap (page units on each edge of the product) goes round the frame's sides.
        val product = settings.product
        // No wrap gives zero-width bands, so nothing shows; a missing pixel width counts as 1.
        val wrap = (product.productMetaData?.wrap ?: 0).toFloat()
        // The wrap as a share of the product's width, in view pixels: a wrap of 150 on a 3000-wide
        // product in a 600 px view gives 30 px.
        val edge = wrap / (product.getPixelWidth(true) ?: 1) * width
        // Top and bottom bands span the full width and the side bands fit between them, so each
        // corner is painted once.
        canvas.drawRect(0f, 0f, width.toFloat(), edge, overlayPaint)
        canvas.drawRect(0f, height - edge, width.toFloat(), height.toFloat(), overlayPaint)
        canvas.drawRect(0f, edge, edge, height - edge, overlayPaint)
        canvas.drawRect(width - edge, edge, width.toFloat(), height - edge, overlayPaint)
    }
}
