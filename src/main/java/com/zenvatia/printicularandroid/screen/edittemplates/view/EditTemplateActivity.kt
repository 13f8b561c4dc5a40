/*
 * Hosts the editor where a user customises a print product's template: choosing a size and a
 * design, editing image and text regions, setting a quantity, and then saving to the cart, placing
 * the order or updating a photo book cover. onCreate binds the views and may first run a photo
 * pick for a new photo book. It then builds the Presenter from the intent extras and the shared
 * order, subscribes it, and asks it for the template pages. From there the Presenter drives the
 * screen through the EditTemplatesContract.View overrides, and the listeners created in bindViews
 * send user input back to it. Bottom sheets are either primary (product, design, image, text
 * controls) or secondary text sheets, and opening one primary sheet closes the others. Two
 * recycler views, the page pager and the page strip, stay in step through the selectedIndex of the
 * page list presenter.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.source.GooglePhotosSource
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.databinding.ActivityEditProductTemplatesBinding
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.extensions.uncheckAllItems
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.PhotoKitActivity
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.Presenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.ThumbnailListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.ThumbnailPageListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.ThumbnailPageRecyclerViewAdapter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.ThumbnailRecyclerViewAdapter
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditImageRegionBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextAlignmentBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextColorBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextControlsBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextFontBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextSizeBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.SelectDesignBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.SelectProductBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.placeordernew.view.HeaderFooterDecoration
import com.zenvatia.printicularandroid.ui.photopicker.view.PhotoPickerBottomSheet
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the View half of the contract. The Presenter calls the overrides below to redraw,
 * while launch in setQuantity needs this activity to be a CoroutineScope.
 */
class EditTemplateActivity : PhotoKitActivity(), EditTemplatesContract.View,
    BaseCoroutine {
    private lateinit var binding: ActivityEditProductTemplatesBinding
    /**
     * Assigned only in initPresenters, which runs inside the pickPhotoBookPhotos callback and so
     * may come after a photo pick. Every method below that reads presenter directly must therefore
     * run after that callback, apart from the guarded lifecycle calls.
     */
    private lateinit var presenter: EditTemplatesContract.Presenter


    /**
     * Every view reference below is assigned once in bindViews from the inflated binding, before
     * setContentView is called.
     */
    private lateinit var parentCoordinatorLayout: CoordinatorLayout
    private lateinit var contentLayout: ConstraintLayout
    private lateinit var subtractButton: ImageButton
    private lateinit var addButton: ImageButton
    private lateinit var quantityTextView: TextView
    private lateinit var progressSpinner: ProgressBar
    /**
     * The four primary sheets. onBackPressed checks them in this order, and the show methods hide
     * the other three before opening one.
     */
    private lateinit var selectProductBottomSheet: SelectProductBottomSheetViewHolder
    private lateinit var selectDesignBottomSheet: SelectDesignBottomSheetViewHolder
    private lateinit var editImageBottomSheet: EditImageRegionBottomSheetViewHolder
    private lateinit var editTextControlsBottomSheet: EditTextControlsBottomSheetViewHolder
    /**
     * Secondary text sheets, opened from the text-controls sheet. Whether one is showing is
     * tracked by isShowingSecondaryBottomSheet, not read from their behaviours.
     */
    private lateinit var editTextBottomSheet: EditTextBottomSheetViewHolder
    private lateinit var editAlignmentBottomSheet: EditTextAlignmentBottomSheetViewHolder
    private lateinit var editTextColorBottomSheet: EditTextColorBottomSheetViewHolder
    private lateinit var editTextFontBottomSheet: EditTextFontBottomSheetViewHolder
    private lateinit var editTextSizeBottomSheet: EditTextSizeBottomSheetViewHolder
    /**
     * thumbnailViewRecyclerView shows one full page at a time, snapped by PagerSnapHelper.
     * thumbnailPageRecyclerView is the small page strip shown by showPageThumbnails, and both use
     * the same page index.
     */
    private lateinit var thumbnailViewRecyclerView: RecyclerView
    private lateinit var thumbnailPageRecyclerView: RecyclerView
    /**
     * One Compose host serves both the photo book's first pick and later region picks.
     * launchPhotoPicker disposes the old composition before setting new content.
     */
    private lateinit var photoPickerView: ComposeView
    private lateinit var bottomNavigationView: BottomNavigationView
    /**
     * Not a binding property: it is found by id inside the app bar layout.
     */
    private lateinit var saveButton: Button
    private lateinit var productNameTextView: TextView
    private lateinit var toolbar: Toolbar

    /**
     * Set to true by each secondary show method and to false by each secondary hide method. A
     * single hide therefore clears it even if another secondary sheet is still open, and
     * hideAllSecondaryBottomSheets always leaves it false.
     */
    private var isShowingSecondaryBottomSheet = false
    /**
     * Raised to true whenever the user picks a product or a design in the selection sheets.
     */
    private var updateConfigs: Boolean = true

    /**
     * Built on the first updateThumbnailView call and then updated in place. Its product and page
     * list change, but the order item and photo it was built with stay.
     */
    private var thumbnailListPresenter: EditTemplatesContract.ThumbnailListPresenter? = null
    /**
     * Replaced on every showPageThumbnails call. Its selectedIndex is the current page used by the
     * pager scroll listener, the page-strip scrollFun and wouldUpdateBreachBounds.
     */
    private var thumbnailPageListPresenter: EditTemplatesContract.ThumbnailPageListPresenter? = null
    /**
     * The order here matters. bindViews must come first because pickPhotoBookPhotos and
     * initPresenters touch the bound views. initPresenters must come before initViews, which reads
     * presenter. The presenter is subscribed before it is asked to update views and load the
     * pages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindViews()
        pickPhotoBookPhotos {
            initPresenters()
            initViews()
            presenter.subscribe(this)
            presenter.updateViews(false, null)
            presenter.getTemplatePages()
        }
    }

    /**
     * The cover editor edits a photo book's line item, which holds the book's photos. A tapped book
     * without one first has its photos picked (the product's minimum); they become its line item and
     * the editor opens on it. Closing the pick without photos leaves the screen.
     */
    private fun pickPhotoBookPhotos(openEditor: () -> Unit) {
        // getOrNull turns the -1 default or an out-of-range position into null instead of
        // throwing, and a null then takes the plain editor path below.
        val orderItem = sPrinticularOrder.v2OrderItems.getOrNull(intent.getIntExtra(ORDER_ITEM_POSITION, -1))
        // Products come from the product group when there is one, otherwise from the print
        // service, and the match is by PRODUCT_ID. No match gives null, which also skips the pick.
        val product = (sPrinticularOrder.productGroup?.products ?: sPrinticularOrder.printService.products)
            ?.firstOrNull { it?.id == intent.getStringExtra(PRODUCT_ID) }
        // The pick runs only for a product-first order item whose product is a photo book and that
        // has no line item position yet. For example, reopening an existing book with
        // LINE_ITEM_POSITION 0 goes straight to the editor.
        if (orderItem !is ProductFirstOrderItem || product?.isPhotoBookProduct() != true || intent.getIntExtra(LINE_ITEM_POSITION, -1) >= 0) {
            return openEditor()
        }
        // Scoped to this activity, so the ViewModelProvider call in initPresenters returns this
        // same instance with its selection.
        photoDataSourceViewModel = ViewModelProvider(this)[PhotoDataSourceViewModel::class.java]
        photoDataSourceViewModel.initialize(this, sdk, false)
        // The picker is capped at the product's minimumImages, so the pick fills exactly the
        // photos the book needs to start.
        photoDataSourceViewModel.setSelectionLimit(product.minimumImages)
        photoPickerView.setContent {
            PhotoPickerBottomSheet(photoDataSourceViewModel, {}) {
                orderItem.photos = photoDataSourceViewModel.selectedPhotos.toList()
                // Writing the new line item's index into the intent makes initPresenters load it
                // as the item being edited. If the order item already held two line items, the new
                // one is at index 2.
                OrderHelper.addNewLineItem(orderItem, product)?.let {
                    intent.putExtra(LINE_ITEM_POSITION, orderItem.lineItems.lastIndex)
                    openEditor()
                } ?: finish()
            }
        }
    }

    /**
     * The design sheet is registered as a lifecycle observer only while the screen is resumed.
     */
    override fun onResume() {
        super.onResume()
        // onPause unsubscribes the presenter, so every resume subscribes it again (there is none
        // yet while a photo book's photos are picked).
        if (::presenter.isInitialized) presenter.subscribe(this)
        // Because bindViews has assigned the sheet, this works even while the photo book pick is
        // still open and presenter does not exist yet.
        lifecycle.addObserver(selectDesignBottomSheet)
    }

    override fun onPause() {
        super.onPause()
        if (::presenter.isInitialized) presenter.unsubscribe()
        // Both the design sheet and the text-controls sheet are removed here, while onResume adds
        // only the design sheet.
        lifecycle.removeObserver(selectDesignBottomSheet)
        lifecycle.removeObserver(editTextControlsBottomSheet)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Not conditioned on isFinishing, so it also runs when the activity is destroyed for a
        // configuration change.
        GooglePhotosSource.resetPickerSession()
    }

    /**
     * Back closes one layer at a time: all secondary sheets first, then the first primary sheet
     * that is open. Only when every primary sheet is collapsed or hidden does it cancel. A photo
     * book's design sheet can be half-expanded and cannot be hidden, so one back press drops it to
     * its peek and the next one leaves.
     */
    override fun onBackPressed() {
        when {
            isShowingSecondaryBottomSheet -> hideAllSecondaryBottomSheets()
            !selectProductBottomSheet.rootLayout.isCollapsed() -> hideProductBottomSheet()
            !selectDesignBottomSheet.rootLayout.isCollapsed() -> hideDesignBottomSheet()
            !editImageBottomSheet.rootLayout.isCollapsed() -> hideEditImageBottomSheet()
            !editTextControlsBottomSheet.rootLayout.isCollapsed() -> hideEditTextBottomSheet()
            else -> {
                // finishActivity sets RESULT_CANCELED with IS_ADDED false and no product id, so
                // the caller treats the visit as made without saving.
                finishActivity(false, false, null)
                super.onBackPressed()
            }
        }
    }

    /**
     * A peeking sheet is in STATE_COLLAPSED, so it counts as closed here and does not hold up a
     * back press.
     */
    private fun MaterialCardView.isCollapsed() =
        BottomSheetBehavior.from(this).run { state == BottomSheetBehavior.STATE_COLLAPSED || state == BottomSheetBehavior.STATE_HIDDEN }

    /**
     * The product is found by comparing category ids as strings against CATEGORY_ID. When nothing
     * matches, the method returns before inflating the binding or calling setContentView.
     */
    private fun bindViews() {
        val passedComboCategoryId = intent.getStringExtra(CATEGORY_ID)
        val products =
            sPrinticularOrder.productGroup?.products
                ?: sPrinticularOrder.printService.products

        // toString on both sides lets a non-String categoryId match the String extra. A null on
        // either side becomes the text "null".
        val product = products
            ?.firstOrNull { it?.categoryId.toString() == passedComboCategoryId.toString() }
            ?: return
        // The first matching product supplies the category for the product sheet.
        // productCategory!! below throws if that product has no category.
        val productCategory: ICategory? = product.category

        // Shared by the five secondary text sheets. Its only job when a sheet closes is to hide
        // the soft keyboard.
        val baseActivityListener = object : BaseBottomSheetActionListener {
            override fun onHideBottomSheet(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration?) {
                hideKeyboard()
            }
        }

        binding = ActivityEditProductTemplatesBinding.inflate(layoutInflater)
        parentCoordinatorLayout = binding.coordinatorLayout
        contentLayout = binding.constraintLayout
        subtractButton = binding.ibMinus
        addButton = binding.ibPlus
        quantityTextView = binding.tvQuantity
        productNameTextView = binding.textViewProduct
        // Found inside the app bar by id, so a layout change that drops buttonAddToCart makes this
        // assignment throw.
        saveButton = binding.appBarLayout.findViewById(R.id.buttonAddToCart)
        progressSpinner = binding.spinner
        thumbnailViewRecyclerView = binding.recyclerViewThumbnails
        thumbnailPageRecyclerView = binding.recyclerViewPageThumbnails
        photoPickerView = binding.viewPhotoPicker

        editTextBottomSheet = EditTextBottomSheetViewHolder(
            binding.bottomSheetEnterText,
            baseActivityListener
        )
        editAlignmentBottomSheet = EditTextAlignmentBottomSheetViewHolder(
            binding.bottomSheetEditAlignment,
            baseActivityListener
        )
        editTextColorBottomSheet = EditTextColorBottomSheetViewHolder(
            binding.bottomSheetEditTextColor,
            baseActivityListener
        )
        editTextFontBottomSheet = EditTextFontBottomSheetViewHolder(
            binding.bottomSheetEditTextFont,
            baseActivityListener
        )
        editTextSizeBottomSheet = EditTextSizeBottomSheetViewHolder(
            binding.bottomSheetEditTextSize,
            baseActivityListener
        )

        // Override bottom sheet callbacks to update the constraint layout with translation y.
        addBottomSheetCallback(
            binding.bottomSheetEditAlignment.root,
            binding.constraintLayout
        )
        addBottomSheetCallback(
            binding.bottomSheetEditTextColor.root,
            binding.constraintLayout
        )
        // Only the alignment, colour, font and size sheets shift the content. The text-entry sheet
        // and the primary sheets get no such callback.
        addBottomSheetCallback(binding.bottomSheetEditTextFont.root, binding.constraintLayout)
        addBottomSheetCallback(binding.bottomSheetEditTextSize.root, binding.constraintLayout)

        // The previously selected product is ignored. The new one is handed to the presenter,
        // which reloads from it.
        val productActionListener = object : DesignActionListeners.ProductActionListener {
            override fun onProductSelected(
                product: IProduct,
                previouslySelectedProduct: IProduct?
            ) {
                updateConfigs = true
                presenter.setSelectedProductItem(product)
            }
        }

        val productBottomSheetActionListener = object : BaseBottomSheetActionListener {
            override fun onHideBottomSheet(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration?) {
                hideKeyboard()
            }
        }
        selectProductBottomSheet = SelectProductBottomSheetViewHolder(
            productCategory!!,
            binding.bottomSheetProductSelection,
            productActionListener,
            productBottomSheetActionListener
        )

        // Null when the order has no product group. The design sheet receives it as the template
        // type to filter by.
        val comboTemplateType = sPrinticularOrder.productGroup?.templateType
        val designActionListener = object : DesignActionListeners.ActionListener {
            override fun onDesignSelected(
                design: ProductTemplate?,
                previouslySelectedDesign: ProductTemplate?,
                forProduct: IProduct?
            ) {
                updateConfigs = true
                // passedComboCategoryId is captured from the intent when bindViews runs. For
                // categories "1", "2" and "5", any tapped design becomes a null template for the
                // product.
                if (designMenuDisabled(passedComboCategoryId)) {
                    // Products without a design menu get no template
                    presenter.setSelectedTemplate(null, forProduct)
                } else {
                    presenter.setSelectedTemplate(design, forProduct)
                }
            }
        }
        val designBottomSheetActionListener = object : BaseBottomSheetActionListener {
            override fun onHideBottomSheet(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration?) {
                hideKeyboard()
            }
        }
        selectDesignBottomSheet = SelectDesignBottomSheetViewHolder(
            productCategory,
            comboTemplateType,
            binding.bottomSheetDesignSelection,
            designActionListener,
            designBottomSheetActionListener
        )


        // Called after the image sheet changes a region. Selections are cleared before the redraw,
        // so no region stays selected in the refreshed thumbnails.
        val productTemplateImageRegionConfigurationListener =
            object : DesignActionListeners.ImageRegionConfigurationListener {
                override fun updateView(imageRegionConfiguration: ImageRegionConfiguration) {
                    presenter.clearSelectedRegions()
                    presenter.updateViews(true, imageRegionConfiguration)
                }
            }

        val editImageBottomSheetActionListener = object : BaseBottomSheetActionListener {
            override fun onHideBottomSheet(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration?) {
                hideKeyboard()
            }
        }

        editImageBottomSheet = EditImageRegionBottomSheetViewHolder(
            binding.bottomSheetEditImage,
            productTemplateImageRegionConfigurationListener,
            editImageBottomSheetActionListener
        )


        // Each control on the text-controls sheet opens its matching secondary sheet through the
        // show methods further down, passing the same region configuration along.
        val textRegionConfigEditListener = object : DesignActionListeners.TextEditControlsListener {
            override fun onTextEditSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
                showTextEditingBottomSheet(productTemplateTextRegionConfiguration)
            }

            override fun onFontSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
                showFontBottomSheet(productTemplateTextRegionConfiguration)
            }

            override fun onSizeSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
                showSizeBottomSheet(productTemplateTextRegionConfiguration)
            }

            override fun onColorSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
                showColorBottomSheet(productTemplateTextRegionConfiguration)
            }

            override fun onAlignSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
                showAlignBottomSheet(productTemplateTextRegionConfiguration)
            }
        }

        val editTextBottomSheetActionListener = object : BaseBottomSheetActionListener {
            override fun onHideBottomSheet(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration?) {
                hideKeyboard()
            }
        }

        editTextControlsBottomSheet = EditTextControlsBottomSheetViewHolder(
            binding.bottomSheetEditText,
            textRegionConfigEditListener,
            editTextBottomSheetActionListener
        )


        bottomNavigationView = binding.bottomNav
        thumbnailPageRecyclerView.setHasFixedSize(true)

        // Snapping makes a fling settle on exactly one page. The idle scroll listener in
        // updateThumbnailView then reads the first completely visible item as the current page.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(thumbnailViewRecyclerView)

        toolbar = binding.layoutToolbar.toolbar

        // Called last, after every view holder and callback has been wired to the inflated views.
        setContentView(binding.root)
    }

    /**
     * Shows the photo picker bottom sheet inside the compose view.
     */
    override fun launchPhotoPicker(
        selectionLimit: Int?,
        preSelectedPhotos: List<Photo>,
        productTemplateImageRegionConfiguration: ImageRegionConfiguration,
        onDownLoadStarted: () -> Unit,
        onDownloadFailed: () -> Unit,
        onApply: (List<Photo>) -> Unit,
    ) {
        // The shared view model is primed with the cap and the current photo before the picker is
        // composed, so the picker opens showing the region's existing photo as selected.
        photoDataSourceViewModel.apply {
            setSelectionLimit(selectionLimit)
            setSelectedPhotos(preSelectedPhotos)
        }
        // Drops whatever the host showed before, such as the photo book pick or an earlier region
        // pick, so only the new picker and its onApply stay live.
        photoPickerView.disposeComposition()
        photoPickerView.setContent {
            PhotoPickerBottomSheet(
                viewModel = photoDataSourceViewModel,
                onClick = {},
                onApply = remember(
                    this,
                    preSelectedPhotos,
                    productTemplateImageRegionConfiguration,
                    onDownLoadStarted,
                    onApply,
                    onDownloadFailed
                ) {
                    {
                        val newSelectedFiles = photoDataSourceViewModel.selectedPhotos.toList()
                        // Compares the lists by element. Applying the same selection does nothing:
                        // no download and no onApply, so the caller's loading state is never
                        // started.
                        if (newSelectedFiles != preSelectedPhotos) {
                            //Only process changes.
                            val photo: Photo = newSelectedFiles.first()
                            onDownLoadStarted()
                            // On success the region gets the file and its pixel size as floats,
                            // for example 4032 by 3024 becomes 4032f and 3024f, before onApply
                            // runs. On failure only onDownloadFailed is called and the
                            // configuration is left as it was.
                            downloadFullImageToDisk(photo, { file ->
                                productTemplateImageRegionConfiguration.photo = file
                                productTemplateImageRegionConfiguration.imageWidth =
                                    file.width.toFloat()
                                productTemplateImageRegionConfiguration.imageHeight =
                                    file.height.toFloat()
                                onApply(newSelectedFiles)
                            }, {
                                onDownloadFailed()
                            })
                        }
                    }
                }
            )
        }
    }

    /**
     * Moves the main content up by the sheet's height whenever the sheet settles expanded or
     * collapsed. For a 600 px sheet, translationY goes to -600, and it returns to 0 when the sheet
     * is hidden. Dragging, settling and half-expanded states change nothing, and onSlide does
     * nothing, so the content moves only at the ends.
     */
    private fun addBottomSheetCallback(
        bottomSheet: View,
        contentView: ConstraintLayout
    ) {
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_COLLAPSED -> {
                        animateMainContentViewTranslation(contentView, view.height.toFloat() * -1)
                        // The listener removes itself on its first call, so each state change
                        // re-measures once rather than on every later layout pass.
                        view.viewTreeObserver.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    // Re-apply the translation once the sheet has its final height
                                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    animateMainContentViewTranslation(contentView, view.height.toFloat() * -1)
                                }
                            }
                        )
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        animateMainContentViewTranslation(contentView, 0f)
                    }
                }
            }


            override fun onSlide(bottomSheet: View, slideOffset: Float) { /* NO-OP */
            }
        })
    }


    /**
     * Animates the vertical translation of the main content view to the given value.
     */
    private fun animateMainContentViewTranslation(
        contentView: ConstraintLayout,
        endValue: Float
    ) {
        // Starting from the current translationY rather than 0 means a reversal partway through
        // animates on from where the content is. It does not jump.
        val animation: ObjectAnimator = ObjectAnimator
            .ofFloat(contentView, "translationY", contentView.translationY, endValue)
        animation.duration = ANIMATION_DURATION
        animation.start()
    }

    private fun initPresenters() {
        // The same activity-scoped instance as in pickPhotoBookPhotos, if that already ran.
        photoDataSourceViewModel = ViewModelProvider(this)[PhotoDataSourceViewModel::class.java]
        // Get the passed in information from the intent to allow the presenter to determine what to show
        val orderItemPosition: Int
        val lineItemPosition: Int
        val productCategoryId: String?
        val productSubcategoryId: String?
        val productId: String?

        orderItemPosition = intent.getIntExtra(ORDER_ITEM_POSITION, -1)
        lineItemPosition = intent.getIntExtra(LINE_ITEM_POSITION, -1)
        productCategoryId = intent.getStringExtra(CATEGORY_ID)
        productSubcategoryId = intent.getStringExtra(SUBCATEGORY_ID)
        productId = intent.getStringExtra(PRODUCT_ID)

        // Both an order item position and a category id are required. Without them there is
        // nothing to edit and the screen closes.
        if (orderItemPosition >= 0 && productCategoryId != null) {
            // Products without designs don't get the designs menu item
            if (designMenuDisabled(productCategoryId)) {
                // Needs bottomNavigationView, which is why bindViews has to run before this
                // method.
                bottomNavigationView.menu.removeItem(R.id.designs)
            }
            val orderItemForTemplate =
                sPrinticularOrder.v2OrderItems[orderItemPosition]
            val lineItemForTemplate =
                if (lineItemPosition >= 0) {
                    orderItemForTemplate.lineItems[lineItemPosition]
                } else {
                    // With no line item position the presenter is given a null line item.
                    null
                }


            val printService = sPrinticularOrder.printService

            val minimumTextSize = try {
                // Takes the minimum from a pixel string. "12px" becomes 12, but "12.5px" or an
                // empty value fails to parse and falls back to 10.
                sPrinticularOrder.minimumTextSize.replace("px", "").toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                10
            }

            // templateRepository and tracker are named while the rest are positional. The unnamed
            // arguments must therefore stay in the order of Presenter's constructor.
            presenter = Presenter(
                sdk,
                orderItemForTemplate,
                lineItemForTemplate,
                productId,
                productCategoryId,
                productSubcategoryId,
                printService,
                PrintServiceUtils.getProducts(this, sPrinticularOrder),
                sPrinticularOrder.store,
                sPrinticularOrder.client,
                null,
                false,
                sPrinticularOrder.productGroup,
                sPrinticularOrder.templateTextColors,
                sPrinticularOrder.templateFonts,
                minimumTextSize,
                templateRepository = TemplateRepository(sPrinticularOrder, sdk),
                tracker = tracker,
                FirebaseSettings.enableDesignerPrintProductSetting(this)
            )
        } else {
            finish()
            onBackPressed()
        }
    }

    /**
     * Determines if the design menu should be disabled based on the product category
     */
    private fun designMenuDisabled(productCategoryId: String?): Boolean {
        // Categories 1, 2 and 5 have no designs
        return productCategoryId == "1" || productCategoryId == "2" ||
                productCategoryId == "5"
    }


    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The plus and minus buttons only forward to the presenter. It replies through setQuantity
        // and the decrement enable and disable calls.
        addButton.setOnClickListener {
            presenter.increaseQuantity()
        }

        subtractButton.setOnClickListener {
            presenter.decreaseQuantity()
        }

        // The analytics event depends only on isEditing. The action depends on the product: a
        // photo book updates its cover, and any other product goes to addToCart with the
        // product-first flag.
        saveButton.setOnClickListener {
            if (presenter.isEditing) {
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "tap_done_button",
                    null,
                    null
                )
            } else {
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.CART,
                    "tap_add_to_cart_button",
                    null,
                    null
                )
            }

            val productFirstFlow = presenter.orderItem is ProductFirstOrderItem

            if (presenter.isPhotoBookProduct) {
                presenter.updateBookCoverImage()
            } else {
                presenter.addToCart(productFirstFlow)
            }
        }

        // Returning true lets the tapped item show as checked.
        bottomNavigationView.setOnItemSelectedListener { menuItem ->
            handleOnBottomNavItemSelected(menuItem.itemId)
            true
        }

        // A tap on the item that is already selected is routed to the toggle logic instead of
        // being ignored.
        bottomNavigationView.setOnItemReselectedListener { menuItem ->
            handleOnBottomNavItemReselected(menuItem)
        }

        // A tap on the background behind the sheets leaves editing mode, closes the keyboard and
        // drops every secondary sheet.
        parentCoordinatorLayout.setOnClickListener {
            presenter.updateEditingMode(false)
            hideKeyboard()
            hideAllSecondaryBottomSheets()
        }

        // Done on every path here, including after the photo book pick already initialised the
        // same instance.
        photoDataSourceViewModel.initialize(this, sdk, false)
        photoDataSourceViewModel.setTracker(tracker)

        // A photo book edits only its cover. Quantity, product name, bottom navigation and the
        // page strip are hidden, and the design sheet becomes the permanent main control.
        if (presenter.isPhotoBookProduct) {
            supportActionBar?.setTitle(R.string.choose_cover)
            addButton.visibility = View.GONE
            subtractButton.visibility = View.GONE
            quantityTextView.visibility = View.GONE
            productNameTextView.visibility = View.GONE
            bottomNavigationView.visibility = View.GONE
            hidePageThumbnails()

            selectDesignBottomSheet.rootLayout.visibility = View.VISIBLE
            BottomSheetBehavior.from(selectDesignBottomSheet.rootLayout).apply {
                peekHeight =
                    resources.getDimensionPixelSize(R.dimen.photobook_cover_design_sheet_peek_height)
                isHideable = false
                // Half-expanded state works only when fit-to-contents is off, so this line is what
                // lets halfExpandedRatio and halfExpandBottomSheet take effect.
                isFitToContents = false
                halfExpandedRatio = HALF_EXPANDED_RATIO
            }
            showDesignBottomSheet()
        } else {
            hideDesignBottomSheet()
        }
        // Starts from a known state with every edit sheet closed. hideEditTextBottomSheet also
        // clears the presenter's selected region.
        hideEditImageBottomSheet()
        hideEditTextBottomSheet()
        hideAllSecondaryBottomSheets()
    }

    /**
     * Checks run in a fixed order: photo book first, then the product-first flow, then the editing
     * flag. A product-first item still shows Place order while editing, and only a photo book
     * shows Done outside editing mode.
     */
    override fun updateSaveButtonText() {
        // While in editing mode, show Done, otherwise, Add to Cart
        if (presenter.isPhotoBookProduct) {
            saveButton.text = getString(R.string.btn_done)
        } else {

            // In the product first flow the order is placed directly rather than added to the cart
            saveButton.text = if (presenter.orderItem is ProductFirstOrderItem) {
                getString(R.string.place_order)
            } else if (presenter.isEditing) {
                getString(R.string.btn_done)
            } else {
                getString(R.string.btn_add_to_cart)
            }
        }

    }

    /**
     * Builds the page pager from the presenter's page configurations. A new adapter is set on
     * every call, but the list presenter is reused after the first call, so the order item and
     * photo stay the ones it was created with.
     */
    override fun updateThumbnailView(
        templatePageConfigurations: List<TemplatePageConfiguration>,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?
    ) {
        if (thumbnailListPresenter == null) {
            thumbnailListPresenter = ThumbnailListPresenter(
                templatePageConfigurations,
                orderItem,
                product,
                photo
            )
        } else {
            thumbnailListPresenter?.setProduct(product)
            thumbnailListPresenter?.setTemplatePageConfigurations(templatePageConfigurations)
        }

        thumbnailViewRecyclerView.adapter = ThumbnailRecyclerViewAdapter(
            thumbnailListPresenter!!,
            object : DesignActionListeners.SelectionListener {
                override fun onItemSelected(productTemplateRegion: ProductTemplateRegion) {
                    presenter.onProductTemplateRegionSelected(productTemplateRegion)

                }
            })

        // Decorations pile up if added again, so the header and footer decoration is added only
        // while none is present.
        if (thumbnailViewRecyclerView.itemDecorationCount == 0) {
            thumbnailViewRecyclerView.addItemDecoration(HeaderFooterDecoration())
        }
        // Every refresh scrolls the pager back to the first page.
        thumbnailViewRecyclerView.layoutManager?.smoothScrollToPosition(
            thumbnailViewRecyclerView,
            RecyclerView.State(),
            0
        )
        // On idle, the first completely visible item is the snapped page. Moving from page 0 to
        // page 2 notifies strip rows 0 and 2, stores 2 in the strip presenter and the main
        // presenter, and scrolls the strip to 2. A value of -1 means no item is fully visible and
        // is skipped. The cast requires a LinearLayoutManager.
        thumbnailViewRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager

                    val firstCompletelyVisibleItemPosition =
                        layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (thumbnailPageListPresenter != null && firstCompletelyVisibleItemPosition >= 0) {
                        val lastIndex = thumbnailPageListPresenter!!.selectedIndex
                        thumbnailPageListPresenter!!.selectedIndex =
                            firstCompletelyVisibleItemPosition
                        thumbnailPageRecyclerView.adapter?.notifyItemChanged(lastIndex)
                        thumbnailPageRecyclerView.adapter?.notifyItemChanged(
                            firstCompletelyVisibleItemPosition
                        )
                        presenter.setSelectedIndex(firstCompletelyVisibleItemPosition)
                        thumbnailPageRecyclerView.smoothScrollToPosition(
                            firstCompletelyVisibleItemPosition
                        )
                    }
                }
            }
        })
    }

    /**
     * Refreshes the same position in both lists, which relies on pager pages and strip rows
     * sharing indices.
     */
    override fun updateThumbnailIndex(index: Int, isInEditMode: Boolean) {
        thumbnailListPresenter?.setIsInEditMode(isInEditMode)
        thumbnailViewRecyclerView.adapter?.let {
            it.notifyItemChanged(index)
        }

        thumbnailPageRecyclerView.adapter?.let {
            it.notifyItemChanged(index)
        }
    }

    /**
     * Updates the text in place on the bound view holder without a rebind. When that page is off
     * screen the lookup gives null and nothing is drawn.
     */
    override fun updateThumbnailTextAtIndex(
        index: Int,
        textRegionConfig: TextRegionConfiguration
    ) {
        thumbnailListPresenter?.setIsInEditMode(true)
        val viewHolder = thumbnailViewRecyclerView.findViewHolderForAdapterPosition(index)
        if (viewHolder is EditTemplatesContract.ThumbnailViewHolder) {
            viewHolder.updateText(textRegionConfig)
        }
    }

    /**
     * The count comes from the pager adapter, and each position is notified in both lists. If the
     * pager has no adapter yet, the count is 0 and nothing happens.
     */
    override fun updateAllThumbnails(isInEditMode: Boolean) {
        thumbnailListPresenter?.setIsInEditMode(isInEditMode)
        val numItems: Int = thumbnailViewRecyclerView.adapter?.itemCount ?: 0
        (0 until numItems).forEach {
            thumbnailViewRecyclerView.adapter?.notifyItemChanged(it)
            thumbnailPageRecyclerView.adapter?.notifyItemChanged(it)
        }
    }

    /**
     * Refreshes each text sheet with the region only when the sheet reports it can be updated. The
     * controls sheet gets no edit listener, while the five secondary sheets get
     * textRegionConfigEditListener.
     */
    override fun updateTextBottomSheets(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        if (editTextControlsBottomSheet.canBeUpdated()) {
            editTextControlsBottomSheet.init(
                productTemplateTextRegionConfiguration,
                tracker = tracker
            )
        }
        if (editTextBottomSheet.canBeUpdated()) {
            editTextBottomSheet.init(
                productTemplateTextRegionConfiguration,
                textRegionConfigEditListener,
                tracker = tracker
            )
        }
        if (editAlignmentBottomSheet.canBeUpdated()) {
            editAlignmentBottomSheet.init(
                productTemplateTextRegionConfiguration,
                textRegionConfigEditListener,
                tracker = tracker
            )
        }
        if (editTextColorBottomSheet.canBeUpdated()) {
            editTextColorBottomSheet.init(
                productTemplateTextRegionConfiguration,
                textRegionConfigEditListener,
                tracker = tracker
            )
        }
        if (editTextFontBottomSheet.canBeUpdated()) {
            editTextFontBottomSheet.init(
                productTemplateTextRegionConfiguration,
                textRegionConfigEditListener,
                tracker = tracker
            )
        }
        if (editTextSizeBottomSheet.canBeUpdated()) {
            editTextSizeBottomSheet.init(
                productTemplateTextRegionConfiguration,
                textRegionConfigEditListener,
                tracker = tracker
            )
        }
    }

    override fun updateSelectProductBottomSheet(
        products: List<IProduct>,
        selectedProduct: IProduct?,
        categoryName: String
    ) {
        // The trailing true is passed on to the product sheet's init unchanged.
        selectProductBottomSheet.init(products, selectedProduct, categoryName, true)
    }

    override fun updateSelectDesignBottomSheet(
        orderItem: V2OrderItem,
        primaryCategoryId: Int?,
        templateType: String?,
        selectedTemplate: ProductTemplate?,
        selectedProduct: IProduct,
        categoryName: String,
        forceUpdate: Boolean
    ) {
        // forceUpdate is passed straight through to the design sheet's init.
        selectDesignBottomSheet.init(
            orderItem,
            primaryCategoryId,
            templateType,
            selectedTemplate,
            selectedProduct,
            categoryName,
            forceUpdate,
        )
    }

    override fun updateProductName(product: IProduct) {
        productNameTextView.text = product.shortDescription
    }


    /**
     * INVISIBLE keeps the pager's space in the layout while loading, so surrounding views do not
     * jump. Save stays disabled until hideProgress.
     */
    override fun showProgress() {
        progressSpinner.visibility = View.VISIBLE
        thumbnailViewRecyclerView.visibility = View.INVISIBLE
        updateSaveButtonState(false)
    }

    override fun hideProgress() {
        progressSpinner.visibility = View.GONE
        thumbnailViewRecyclerView.visibility = View.VISIBLE
        // Save is re-enabled only if the presenter allows it, rather than always.
        updateSaveButtonState(presenter.isSaveButtonEnabled)
    }

    /**
     * Closes all four primary sheets before opening the chosen one. Edit does not open a sheet
     * here: it hands off to presenter.handleEditTemplateSelected.
     */
    private fun handleOnBottomNavItemSelected(@IdRes menuItemId: Int) {
        hideProductBottomSheet()
        hideDesignBottomSheet()
        hideEditTextBottomSheet()
        hideEditImageBottomSheet()

        when (menuItemId) {
            R.id.designs -> {
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "tap_designs_button",
                    null,
                    null
                )
                showDesignBottomSheet()
            }
            R.id.edit -> {
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "tap_edit_button",
                    null,
                    null
                )
                presenter.handleEditTemplateSelected()
            }
            R.id.size -> {
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "tap_size_button",
                    null,
                    null
                )
                showProductBottomSheet()
            }
        }
    }

    /**
     * Acts as a toggle. Reselecting the checked item unchecks every item and closes its sheet, and
     * the Edit item also leaves editing mode. After that the item is unchecked, so the next tap
     * checks it and opens it again.
     */
    private fun handleOnBottomNavItemReselected(menuItem: MenuItem) {

        if (menuItem.isChecked) {
            bottomNavigationView.uncheckAllItems()
            when (menuItem.itemId) {
                R.id.designs -> this.hideDesignBottomSheet()
                R.id.edit -> {
                    this.hideEditTextBottomSheet()
                    presenter.updateEditingMode(false)
                }

                R.id.size -> this.hideProductBottomSheet()
            }
        } else {
            menuItem.isChecked = true
            handleOnBottomNavItemSelected(menuItem.itemId)
        }
    }

    /**
     * Peeks rather than expands, so the sheet first shows only its peek height.
     */
    override fun showProductBottomSheet() {
        hideDesignBottomSheet()
        hideEditImageBottomSheet()
        hideEditTextBottomSheet()
        hideAllSecondaryBottomSheets()
        selectProductBottomSheet.peekBottomSheet()
    }

    override fun showDesignBottomSheet() {
        hideProductBottomSheet()
        hideEditImageBottomSheet()
        hideEditTextBottomSheet()
        hideAllSecondaryBottomSheets()
        // Photo books open the design sheet half-expanded, at 0.45 of the parent's height, while
        // other products only peek.
        if (presenter.isPhotoBookProduct) {
            selectDesignBottomSheet.halfExpandBottomSheet()
        } else {
            selectDesignBottomSheet.peekBottomSheet()
        }
    }

    override fun showEditImageBottomSheet(
        orderItem: V2OrderItem,
        selectedProduct: IProduct,
        productTemplateImageRegionConfiguration: ImageRegionConfiguration
    ) {
        hideProductBottomSheet()
        hideDesignBottomSheet()
        hideAllSecondaryBottomSheets()
        // Keeps the bottom navigation in step when the image sheet is opened from a region tap
        // instead of the Edit item.
        bottomNavigationView.menu.findItem(R.id.edit).isChecked = true

        // The edit sheet and the picker work on seedOrderItem and seedConfiguration. The
        // passed-in configuration is only written in onDone through copy(seedConfiguration), so
        // closing the sheet without Done leaves it unchanged.
        val seedOrderItem = orderItem.clone()
        val seedConfiguration = productTemplateImageRegionConfiguration.clone()

        // A photo book shows the first photo of its first line item. Other products ask the order
        // item for the product's photo, and either way the result may be null.
        var photo = if (selectedProduct.isPhotoBookProduct()) {
            orderItem.lineItems?.firstOrNull()?.photos?.firstOrNull()
        } else {
            orderItem.getPhoto(selectedProduct)
        }
        // Image filters are disabled only when the product metadata says they are not enabled.
        // Missing metadata gives true, which negates to false, so filters stay available.
        editImageBottomSheet.init(

            seedOrderItem,
            selectedProduct,
            photo,
            seedConfiguration,
            tracker,
            false,
            orderItem is ProductFirstOrderItem && !selectedProduct.isPhotoBookProduct(),
            photoPickerCallback = {
                this.launchPhotoPicker(
                    selectionLimit = selectedProduct.minimumImages,
                    preSelectedPhotos = mutableListOf<Photo>().apply {
                        // The picker starts with the seed item's current photo, or with nothing
                        // selected when it has none.
                        seedOrderItem.getPhoto(selectedProduct)?.let {
                            add(it)
                        }
                    },
                    productTemplateImageRegionConfiguration = seedConfiguration,
                    onDownLoadStarted = { editImageBottomSheet.showLoading() },
                    onDownloadFailed = { editImageBottomSheet.hideLoading() },
                    onApply = { newFileList ->
                        if (seedOrderItem is ProductFirstOrderItem) {
                            // Only a product-first seed takes the new photo list. The region's
                            // photo was already written into seedConfiguration by
                            // launchPhotoPicker before this runs.
                            seedOrderItem.setPhotos(newFileList)
                        }
                        editImageBottomSheet.hideLoading()
                        editImageBottomSheet.updateAndResetView()
                    }
                )
            },
            imageFiltersDisabled = (selectedProduct.productMetaData?.imageFiltersEnabled()
                ?: true).not(),
            onDone = {
                mutableListOf<Photo>().apply {
                    // Builds a one-photo list from the seed's current photo, or an empty list when
                    // it has none.
                    seedOrderItem.getPhoto(selectedProduct)?.let {
                        add(it)
                    }
                }.let { localImageList ->
                    productTemplateImageRegionConfiguration.copy(seedConfiguration)
                    // The edits reach the original configuration only here, after
                    // copy(seedConfiguration). The presenter then receives the updated region.
                    presenter.onPhotosUpdated(
                        localImageList, productTemplateImageRegionConfiguration, false
                    )
                }
            }
        )
        editImageBottomSheet.peekBottomSheet()
    }


    /**
     * Unlike the image sheet, opening the controls sheet leaves any secondary sheet as it is. It
     * enters editing mode, redraws with the region and marks Edit as checked.
     */
    override fun showEditTextControlsBottomSheet(
        productTemplateTextRegionConfiguration: TextRegionConfiguration?
    ) {
        hideProductBottomSheet()
        hideDesignBottomSheet()
        hideEditImageBottomSheet()

        presenter.updateEditingMode(true)
        presenter.updateViews(true, productTemplateTextRegionConfiguration)
        bottomNavigationView.menu.findItem(R.id.edit).isChecked = true
        editTextControlsBottomSheet.init(productTemplateTextRegionConfiguration, tracker = tracker)
        editTextControlsBottomSheet.peekBottomSheet()
    }


    /**
     * Same steps for each secondary sheet: enter editing mode, load the region into the sheet with
     * the edit listener, redraw, peek, and raise the secondary flag so back closes it first.
     */
    override fun showTextEditingBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        presenter.updateEditingMode(true)
        editTextBottomSheet.init(
            productTemplateTextRegionConfiguration,
            textRegionConfigEditListener,
            tracker = tracker
        )
        presenter.updateViews(true, productTemplateTextRegionConfiguration)
        editTextBottomSheet.peekBottomSheet()
        isShowingSecondaryBottomSheet = true
    }

    override fun showFontBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        val fonts = productTemplateTextRegionConfiguration.availableFonts
        // If any listed font is not available yet, the whole list is passed to the download call,
        // and the sheet opens without waiting for it.
        if (fonts.any { !it.isAvailable }) {
            baseActivityPresenter.downloadFonts(productTemplateTextRegionConfiguration.availableFonts)
        }
        presenter.updateEditingMode(true)
        editTextFontBottomSheet.init(
            productTemplateTextRegionConfiguration,
            textRegionConfigEditListener,
            tracker = tracker
        )
        presenter.updateViews(true, productTemplateTextRegionConfiguration)
        editTextFontBottomSheet.peekBottomSheet()
        isShowingSecondaryBottomSheet = true
    }

    override fun showSizeBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        presenter.updateEditingMode(true)
        editTextSizeBottomSheet.init(
            productTemplateTextRegionConfiguration,
            textRegionConfigEditListener,
            tracker = tracker
        )
        presenter.updateViews(true, productTemplateTextRegionConfiguration)
        editTextSizeBottomSheet.peekBottomSheet()
        isShowingSecondaryBottomSheet = true
    }

    override fun showColorBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        presenter.updateEditingMode(true)
        editTextColorBottomSheet.init(
            productTemplateTextRegionConfiguration,
            textRegionConfigEditListener,
            tracker = tracker
        )
        presenter.updateViews(true, productTemplateTextRegionConfiguration)

        editTextColorBottomSheet.peekBottomSheet()
        isShowingSecondaryBottomSheet = true
    }

    override fun showAlignBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        presenter.updateEditingMode(true)
        editAlignmentBottomSheet.init(
            productTemplateTextRegionConfiguration,
            textRegionConfigEditListener,
            tracker = tracker
        )
        presenter.updateViews(true, productTemplateTextRegionConfiguration)
        editAlignmentBottomSheet.peekBottomSheet()
        isShowingSecondaryBottomSheet = true
    }

    override fun showPageThumbnails(
        orderItem: V2OrderItem,
        product: IProduct,
        pages: List<TemplatePageConfiguration>
    ) {
        // Shared by the strip presenter and its adapter. Tapping page n refreshes the old and new
        // strip rows, scrolls both lists to n, and stores n in the strip presenter and the main
        // presenter.
        val scrollFun = { lastIndex: Int, newIndex: Int ->
            thumbnailPageRecyclerView.adapter?.notifyItemChanged(lastIndex)
            thumbnailPageRecyclerView.adapter?.notifyItemChanged(newIndex)
            thumbnailViewRecyclerView.smoothScrollToPosition(newIndex)
            thumbnailPageRecyclerView.smoothScrollToPosition(newIndex)
            thumbnailPageListPresenter?.selectedIndex = newIndex
            presenter.setSelectedIndex(newIndex)
        }
        // A new strip presenter is built on every call with the pages given, replacing the one the
        // pager scroll listener and bounds check read.
        thumbnailPageListPresenter = ThumbnailPageListPresenter(orderItem, product, pages, scrollFun)
        thumbnailPageRecyclerView.adapter =
            ThumbnailPageRecyclerViewAdapter(thumbnailPageListPresenter!!,scrollFun)
        thumbnailPageRecyclerView.visibility = View.VISIBLE
    }

    override fun hidePageThumbnails() {
        thumbnailPageRecyclerView.visibility = View.GONE
    }

    override fun hideProductBottomSheet() {
        selectProductBottomSheet.hideBottomSheet()
    }

    override fun hideDesignBottomSheet() {
        // Photo books keep the design bottom sheet peeking, otherwise it is hidden.
        if (presenter.isPhotoBookProduct) {
            selectDesignBottomSheet.peekBottomSheet()
        } else {
            selectDesignBottomSheet.hideBottomSheet()
        }
    }

    /**
     * Leaves editing mode only when the image sheet reports it can be updated.
     */
    override fun hideEditImageBottomSheet() {
        editImageBottomSheet.hideBottomSheet()
        if (editImageBottomSheet.canBeUpdated()) {
            presenter.updateEditingMode(false)
        }
    }

    override fun hideEditTextBottomSheet() {
        editTextControlsBottomSheet.hideBottomSheet()
        // Clears the presenter's selected region so no text region stays selected once the
        // controls are gone.
        presenter.setSelectedRegion(null)
        if (editImageBottomSheet.canBeUpdated()) {
            presenter.updateEditingMode(false)
        }
    }

    override fun hideTextEditingBottomSheet() {
        editTextBottomSheet.hideBottomSheet()
        isShowingSecondaryBottomSheet = false
    }

    override fun hideFontBottomSheet() {
        editTextFontBottomSheet.hideBottomSheet()
        isShowingSecondaryBottomSheet = false
    }

    override fun hideSizeBottomSheet() {
        editTextSizeBottomSheet.hideBottomSheet()
        isShowingSecondaryBottomSheet = false
    }

    override fun hideColorBottomSheet() {
        editTextColorBottomSheet.hideBottomSheet()
        isShowingSecondaryBottomSheet = false
    }

    override fun hideAlignBottomSheet() {
        editAlignmentBottomSheet.hideBottomSheet()
        isShowingSecondaryBottomSheet = false
    }

    /**
     * Calls all five hides, so the secondary flag always ends false.
     */
    private fun hideAllSecondaryBottomSheets() {
        hideAlignBottomSheet()
        hideTextEditingBottomSheet()
        hideColorBottomSheet()
        hideSizeBottomSheet()
        hideFontBottomSheet()
    }

    override fun getAnalyticsName(): String {
        return "Edit Template Activity"
    }

    /**
     * These contract callbacks do the same as the plus and minus buttons set up in initViews.
     */
    override fun onIncrementQuantityClicked() {
        presenter.increaseQuantity()
    }

    override fun onDecrementQuantityClicked() {
        presenter.decreaseQuantity()
    }

    override fun setQuantity(quantity: Int) {
        // Launched on the Main dispatcher, so the TextView is updated on the main thread whichever
        // thread the presenter calls from.
        launch(Dispatchers.Main) {
            quantityTextView.text = quantity.toString()
        }
    }


    override fun enableDecrementButton() {
        subtractButton.isEnabled = true
    }

    override fun disableDecrementButton() {
        subtractButton.isEnabled = false
    }

    /**
     * The positions from the launching intent are echoed back so the caller can find the item it
     * sent. For example, a save from goToNextScreen returns RESULT_OK, IS_ADDED true and the
     * chosen product id.
     */
    override fun finishActivity(successful: Boolean, addedItem: Boolean, selectedProductId: String?) {
        val resultCode = if (successful) Activity.RESULT_OK else Activity.RESULT_CANCELED
        val intent: Intent = getIntent()
        val resultIntent = Intent()
        resultIntent.putExtra(ORDER_ITEM_POSITION, intent.getIntExtra(ORDER_ITEM_POSITION, -1))
        resultIntent.putExtra(LINE_ITEM_POSITION, intent.getIntExtra(LINE_ITEM_POSITION, -1))
        resultIntent.putExtra(PRODUCT_ID, selectedProductId)
        resultIntent.putExtra(IS_ADDED, addedItem)
        setResult(resultCode, resultIntent)
        finish()
    }

    override fun updateSaveButtonState(isEnabled: Boolean) {
        saveButton.isEnabled = isEnabled
    }


    override fun goToNextScreen(isProductFirstFlow: Boolean) {
        if (isProductFirstFlow) {
            goToPlaceOrderActivity()
        } else {
            // Outside the product-first flow, saving closes the screen with success and reports
            // the product selected in the editor, which can differ from the one passed in.
            finishActivity(true, true, presenter.selectedProduct.id)
        }
    }

    /**
     * Checks the network connection before checking the payment method availability.
     */
    private fun goToPlaceOrderActivity() {
        // When the check fails, a debug event is logged and the method stops, so the payment check
        // runs only while the network is available.
        if (!ErrorUtils.checkNetworkAndDisplayErrorDialogIfNeeded(this, tracker)) {
            tracker.logEvent(
                AnalyticsInterface.Category.DEBUG,
                AnalyticsInterface.SubCategory.INFO,
                "network_not_available",
                null,
                null
            )
            return
        }
        checkPaymentMethodAvailability()
    }

    /**
     * The extra keys are shared by getIntent, the reads in pickPhotoBookPhotos and initPresenters,
     * and the result intent built in finishActivity.
     */
    companion object {
        const val ORDER_ITEM_POSITION = "order_item_position"
        const val LINE_ITEM_POSITION = "line_item_position"
        const val CATEGORY_ID = "category_id"
        const val SUBCATEGORY_ID = "subcategory_id"
        const val TEMPLATE_ID = "template_id"
        const val PRODUCT_ID = "product_id"
        const val IS_ADDED = "is_added"
        /**
         * In milliseconds, used for every content translation animation.
         */
        const val ANIMATION_DURATION: Long = 300
        const val WEBP_MIME_TYPE = "image/webp"
        /**
         * Fraction of the parent's height used when the photo book design sheet is half-expanded.
         */
        const val HALF_EXPANDED_RATIO = 0.45F

        /**
         * Gets an intent for EditTemplateActivity
         *
         * @param context         the context
         * @param orderItemPosition    the order item index
         * @param lineItemPosition the line item index
         * @param productCategoryId        the product category id
         * @param productId        the product id
         * @param templateId       the template id
         * @param selectedProductId the selected product id
         * @param subcategoryId    the product subcategory id
         */
        fun getIntent(
            context: Context,
            orderItemPosition: Int,
            lineItemPosition: Int?,
            productCategoryId: String,
            productId: String?,
            templateId: String?,
            selectedProductId: String? = null,
            subcategoryId: String? = null
        ): Intent {
            val intent = Intent(context, EditTemplateActivity::class.java)
            intent.putExtra(ORDER_ITEM_POSITION, orderItemPosition)
            // A null line item position is stored as -1, which initPresenters and
            // pickPhotoBookPhotos read as no line item.
            intent.putExtra(LINE_ITEM_POSITION, lineItemPosition ?: -1)
            intent.putExtra(CATEGORY_ID, productCategoryId)
            if (subcategoryId != null) {
                intent.putExtra(SUBCATEGORY_ID, subcategoryId)
            }
            if (templateId != null) {
                intent.putExtra(TEMPLATE_ID, templateId)
            }
            // selectedProductId wins over productId. Passing "a" and "b" stores "b", and passing
            // null for selectedProductId stores "a".
            intent.putExtra(PRODUCT_ID, selectedProductId ?: productId)
            return intent
        }
    }

    /**
     * A property initialiser, so it exists from construction on. bindViews and the show methods
     * can use it even though it is declared last, and it reads presenter only when called.
     */
    private val textRegionConfigEditListener =
        object : DesignActionListeners.TextRegionConfigEditListener {
            /***
             * Allows any view inside the screen to force an UI update
             */
            override fun updateView(textRegionConfiguration: TextRegionConfiguration) {
                // Lets a secondary sheet push its text change onto the pager through the presenter
                // while the user edits.
                presenter.updateTextOnThumbnailView(textRegionConfiguration)
            }

            override fun wouldUpdateBreachBounds(textRegionConfiguration: TextRegionConfiguration) =
                textRegionConfiguration.templateVariant?.run {
                    // Checks against the current page from the strip presenter, or page 0 when
                    // there is none.
                    val position =
                        (thumbnailPageListPresenter?.selectedIndex ?: 0)
                    val viewHolder =
                        thumbnailViewRecyclerView.findViewHolderForAdapterPosition(position)
                    if (viewHolder is EditTemplatesContract.ThumbnailViewHolder) {
                        // Inside run, this is the region's templateVariant. A region without one,
                        // or a page whose view holder is not bound, is reported as not breaching.
                        viewHolder.determineIfTextWouldBreachBounds(textRegionConfiguration.currentSettings, this)
                    } else {
                        false
                    }

                } ?: false
        }
}
