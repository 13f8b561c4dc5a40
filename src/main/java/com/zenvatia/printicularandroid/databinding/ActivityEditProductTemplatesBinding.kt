/*
 * Holds the edit-template screen's views, each found by id once when the binding is built, so
 * callers reach them as fields instead of searching the tree. The screen's root is inflated
 * without a parent. The toolbar and each included bottom sheet get their own small binding that
 * searches only inside that include's root. That scoping is what lets several sheets reuse ids
 * such as text_view_title, text_view_error and recycler_view_options and still resolve to their
 * own views. A view missing from the layout fails at construction, since a null from findViewById
 * cannot go into these non-null Kotlin fields.
 */
package com.zenvatia.printicularandroid.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.RegionCropView

/*
 * View bindings for activity_edit_product_templates.xml and the layouts it includes, written by
 * hand as the build generates none.
 */

class ActivityEditProductTemplatesBinding private constructor(val root: CoordinatorLayout) {
    /**
     * The same object as root, under the name the layout gives it.
     */
    val coordinatorLayout: CoordinatorLayout = root
    val appBarLayout: AppBarLayout = root.findViewById(R.id.app_bar_layout)
    /**
     * The toolbar include is taken as a plain View, so any root type of that include is accepted.
     */
    val layoutToolbar = LayoutEditTemplateToolbarBinding(root.findViewById(R.id.layout_toolbar))
    val constraintLayout: ConstraintLayout = root.findViewById(R.id.constraint_layout)
    val recyclerViewThumbnails: RecyclerView = root.findViewById(R.id.recycler_view_thumbnails)
    val recyclerViewPageThumbnails: RecyclerView = root.findViewById(R.id.recycler_view_page_thumbnails)
    val spinner: ProgressBar = root.findViewById(R.id.spinner)
    val textViewProduct: TextView = root.findViewById(R.id.text_view_product)
    val ibMinus: ImageButton = root.findViewById(R.id.ib_minus)
    val ibPlus: ImageButton = root.findViewById(R.id.ib_plus)
    val tvQuantity: TextView = root.findViewById(R.id.tv_quantity)
    val bottomNav: BottomNavigationView = root.findViewById(R.id.bottom_nav)
    /**
     * The product sheet names its list recycler_view_products, so the list id is passed in rather
     * than fixed in the binding.
     */
    val bottomSheetProductSelection = BottomSheetOptionListBinding(root.findViewById(R.id.bottom_sheet_product_selection), R.id.recycler_view_products)
    val bottomSheetDesignSelection = BottomSheetDesignSelectionBinding(root.findViewById(R.id.bottom_sheet_design_selection))
    val bottomSheetEditImage = BottomSheetEditImageBinding(root.findViewById(R.id.bottom_sheet_edit_image))
    val bottomSheetEditText = BottomSheetEditTextBinding(root.findViewById(R.id.bottom_sheet_edit_text))
    val bottomSheetEnterText = BottomSheetEnterTextBinding(root.findViewById(R.id.bottom_sheet_enter_text))
    val bottomSheetEditAlignment = BottomSheetEditAlignmentBinding(root.findViewById(R.id.bottom_sheet_edit_alignment))
    /**
     * The colour and font sheets both use recycler_view_options; each lookup starts at its own
     * sheet, so the two lists stay apart.
     */
    val bottomSheetEditTextColor = BottomSheetOptionListBinding(root.findViewById(R.id.bottom_sheet_edit_text_color), R.id.recycler_view_options)
    val bottomSheetEditTextFont = BottomSheetOptionListBinding(root.findViewById(R.id.bottom_sheet_edit_text_font), R.id.recycler_view_options)
    val bottomSheetEditTextSize = BottomSheetEditTextSizeBinding(root.findViewById(R.id.bottom_sheet_edit_text_size))
    /**
     * The binding only finds this Compose host; it sets no content on it.
     */
    val viewPhotoPicker: ComposeView = root.findViewById(R.id.view_photo_picker)

    companion object {
        // No parent is given, so the root keeps no layout params from one; the cast fails if the
        // layout's root is not a CoordinatorLayout.
        fun inflate(inflater: LayoutInflater) = ActivityEditProductTemplatesBinding(
            inflater.inflate(R.layout.activity_edit_product_templates, null, false) as CoordinatorLayout)
    }
}

class LayoutEditTemplateToolbarBinding(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
}

/** bottom_sheet_product_selection.xml and bottom_sheet_option_list.xml: a title over one list. */
class BottomSheetOptionListBinding(val root: MaterialCardView, listId: Int) {
    /**
     * text_view_title appears in several sheets; searching from this root picks this sheet's
     * title.
     */
    val textViewTitle: TextView = root.findViewById(R.id.text_view_title)
    val recyclerView: RecyclerView = root.findViewById(listId)
}

/**
 * Besides the filter and design lists, the sheet has views for loading, for no designs and for
 * retry.
 */
class BottomSheetDesignSelectionBinding(val root: MaterialCardView) {
    val imageViewHandle: ImageView = root.findViewById(R.id.image_view_handle)
    val textViewTitle: TextView = root.findViewById(R.id.text_view_title)
    val recyclerViewFilters: RecyclerView = root.findViewById(R.id.recycler_view_filters)
    val progressDesigns: ProgressBar = root.findViewById(R.id.progress_designs)
    val textViewNoDesign: TextView = root.findViewById(R.id.text_view_no_design)
    val layoutRetry: LinearLayout = root.findViewById(R.id.layout_retry)
    val buttonRetry: Button = root.findViewById(R.id.button_retry)
    val recyclerViewDesigns: RecyclerView = root.findViewById(R.id.recycler_view_designs)
}

class BottomSheetEditImageBinding(val root: MaterialCardView) {
    /**
     * The cast to the app's RegionCropView fails if crop_view is declared as another class.
     */
    val cropView: RegionCropView = root.findViewById(R.id.crop_view)
    val progressImage: ProgressBar = root.findViewById(R.id.progress_image)
    val recyclerViewImageFilters: RecyclerView = root.findViewById(R.id.recycler_view_image_filters)
    val buttonChangePhoto: Button = root.findViewById(R.id.button_change_photo)
    val buttonDone: Button = root.findViewById(R.id.button_done)
}

class BottomSheetEditTextBinding(val root: MaterialCardView) {
    val buttonText: Button = root.findViewById(R.id.button_text)
    val buttonFont: Button = root.findViewById(R.id.button_font)
    val buttonSize: Button = root.findViewById(R.id.button_size)
    val buttonColor: Button = root.findViewById(R.id.button_color)
    val buttonAlign: Button = root.findViewById(R.id.button_align)
}

class BottomSheetEnterTextBinding(val root: MaterialCardView) {
    /**
     * text_view_error sits in both the enter-text and size sheets; each binding finds its own.
     */
    val editText: EditText = root.findViewById(R.id.edit_text)
    val textViewError: TextView = root.findViewById(R.id.text_view_error)
}

class BottomSheetEditAlignmentBinding(val root: MaterialCardView) {
    val buttonAlignLeft: Button = root.findViewById(R.id.button_align_left)
    val buttonAlignCenter: Button = root.findViewById(R.id.button_align_center)
    val buttonAlignRight: Button = root.findViewById(R.id.button_align_right)
}

class BottomSheetEditTextSizeBinding(val root: MaterialCardView) {
    val textViewSize: TextView = root.findViewById(R.id.text_view_size)
    val seekBarSize: SeekBar = root.findViewById(R.id.seek_bar_size)
    val textViewError: TextView = root.findViewById(R.id.text_view_error)
}
