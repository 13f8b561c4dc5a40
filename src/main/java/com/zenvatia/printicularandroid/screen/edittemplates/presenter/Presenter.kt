/*
 * Runs a template-editing screen for one product in a print order. It holds the chosen product,
 * the chosen design template, a quantity and a list of page configurations, where each page
 * carries its image and text region settings, and it pushes that state to a subscribed view.
 * Construction picks the product from the line item, then from the passed id, then from the first
 * valid product, and then builds the pages from the line item or from the template. Product,
 * template, page and region choices rebuild or clear the pages and then refresh the view.
 * addToCart and the two assign methods copy the edited state into a line item of the order.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextColor
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.getDefaultFilter
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ComponentImageType
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.getVariantFromProduct
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.DisplayType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * lineItem is non-null when an existing cart entry is being edited (see isEditing), and most of
 * the starting state below comes from it first and from orderItem otherwise. categoryId must be
 * numeric text, because updateAncillaryViews converts it with toInt, which throws
 * NumberFormatException on anything else.
 */
class Presenter(
    override val sdk: PrinticularSDK,
    override val orderItem: V2OrderItem,
    override val lineItem: V2LineItem?,
    val selectedProductId: String?,
    override val categoryId: String,
    override val subcategoryId: String? = null,
    override val printService: IPrintService,
    override val baseProductList: List<IProduct>,
    override val store: IStore?,
    override val v2Client: IClient,
    override var selectedRegion: ProductTemplateRegion? = null,
    override var inEditMode: Boolean = false,
    private val productGroup: ProductGroup? = null,
    private val availableTextColors: List<IColor>,
    private val availableTextFonts: List<IFont>,
    private val minimumTextSize: Int?,
    private val templateRepository: TemplateRepository,
    private val tracker: AnalyticsTracker,
    private val enableArtPrints: Boolean
) : EditTemplatesContract.Presenter {
    /**
     * Set by subscribe and cleared by unsubscribe. Every use goes through a safe call, so view
     * updates issued while no view is attached are dropped.
     */
    override var view: EditTemplatesContract.View? = null
    /**
     * Starts at the line item's quantity or 1. decreaseQuantity never takes it below 1.
     */
    private var quantity: Int = lineItem?.quantity ?: 1
    /**
     * When this is null no design is chosen, and generated pages fall back to a single image
     * region the size of the product.
     */
    private var selectedTemplate: ProductTemplate? = lineItem?.productTemplate

    /**
     * This must be declared before the init block, because Kotlin runs property initialisers and
     * init blocks in source order and init reads it. view is still null at this point, so the
     * finish request in calculateValidProducts does nothing during construction even if the list
     * comes back empty.
     */
    private var products: List<IProduct> = calculateValidProducts(baseProductList, orderItem)

    /**
     * This is assigned in init, and it must be set before the pageConfigurations initialiser
     * below, which reads it.
     */
    override lateinit var selectedProduct: IProduct

    /**
     * Resolves the product in priority order: the line item's product, then the product matching
     * selectedProductId, then the first entry of products.
     */
    init {
        // If there is a line item product, we know our selected product
        selectedProduct = lineItem?.product
            // Otherwise, we look for the product with the selected product id
            ?: products.find { it.id == selectedProductId }
            // Otherwise we take the first product we have
            ?: products[0]
    }

    /**
     * This is the index into pageConfigurations of the page being edited. setSelectedProductItem
     * and setSelectedTemplate reset it to 0 when they rebuild the pages.
     */
    private var selectedIndex: Int = 0

    /**
     * For photo books only the first saved page, the cover, is kept, which matches
     * generateTemplatePageConfigurations building a cover only for books. If the line item has no
     * saved pages, a fresh list is generated from the template.
     */
    private var pageConfigurations: List<TemplatePageConfiguration>? = (if (isPhotoBookProduct(selectedProduct)) {
        lineItem?.pageConfigurations?.take(1)
    } else {
        lineItem?.pageConfigurations

    }) ?: generateTemplatePageConfigurations(selectedTemplate, selectedProduct)

    /**
     * Holds the card inside-left, inside-right and back templates filled in by getTemplatePages.
     * It stays null until that callback runs, so page lists generated earlier contain only the
     * first page.
     */
    private var pageProductTemplate: List<ProductTemplate>? = null

    override fun subscribe(view: EditTemplatesContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    /**
     * When a region configuration is given, the method only scrolls the thumbnails to the page
     * holding it and returns, so the save button and progress are left as they are. Otherwise it
     * redraws all pages; passing updateDisplayOnly as false also refreshes the quantity, the
     * bottom sheets and the product name first.
     */
    override fun updateViews(updateDisplayOnly: Boolean, regionConfiguration: ProductTemplateRegionConfiguration?) {
        if (regionConfiguration != null) {
            findAndUpdateCorrectPage(regionConfiguration)
            return
        }
        if (!updateDisplayOnly) {
            updateAncillaryViews(false)
        }

        // For photo books the line item's first photo is passed as the cover photo; other products
        // pass null.
        view?.updateThumbnailView(
            templateConfiguration = pageConfigurations ?: listOf(), orderItem,
            selectedProduct,
            if (isPhotoBookProduct(selectedProduct)) lineItem?.photos?.firstOrNull() else null
        )

        view?.updateSaveButtonText()
        view?.hideProgress()
    }

    override fun isPhotoBookProduct(): Boolean {
        return isPhotoBookProduct(selectedProduct)
    }

    /**
     * Searches the pages in order and refreshes the thumbnail of the first page whose region list
     * contains an equal configuration. If no page matches, nothing is updated.
     */
    override fun updateTextOnThumbnailView(textRegionConfig: TextRegionConfiguration) {
        pageConfigurations?.forEachIndexed { index, configuration ->
            if (configuration.regionConfigurations.any { config -> config == textRegionConfig }) {
                view?.updateThumbnailIndex(index, inEditMode)
                return
            }
        }
    }

    /**
     * True only when the screen was opened with an existing line item.
     */
    override fun isEditing() = lineItem != null

    /**
     * Takes the category name from the last product whose category id equals categoryId, or an
     * empty name if none matches. setSelectedProductItem passes forceUpdate as true when the
     * folded state of the product changes, so the design sheet reloads.
     */
    private fun updateAncillaryViews(forceUpdate: Boolean) {
        val category: ICategory? = products.map { it.category }.lastOrNull { it?.id == categoryId }

        view?.apply {
            setQuantity(quantity)
            updateSelectProductBottomSheet(products, selectedProduct, category?.displayName.orEmpty())
            updateSelectDesignBottomSheet(orderItem = orderItem,
                categoryId = categoryId.toInt(),
                templateType = productGroup?.templateType,
                selectedTemplate = selectedTemplate,
                product = selectedProduct,
                categoryName = category?.displayName.orEmpty(),
                forceUpdate = forceUpdate)
        }
        handleDecrementButton()
        view?.updateProductName(selectedProduct)
    }

    /**
     * Does nothing when the mode is unchanged. Leaving edit mode clears the selected region of
     * every page before the thumbnails redraw, so no region stays highlighted.
     */
    override fun updateEditingMode(inEditMode: Boolean) {
        if (this.inEditMode != inEditMode) {
            this.inEditMode = inEditMode
            if (!this.inEditMode) {
                pageConfigurations?.forEach { configuration -> configuration.selectedRegion = null }
            }
            view?.updateAllThumbnails(this.inEditMode)
        }
    }

    /**
     * Scrolls to the first page whose regions contain an equal configuration. The first match
     * wins, and there is no change when nothing matches.
     */
    private fun findAndUpdateCorrectPage(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration) {
        pageConfigurations?.forEachIndexed { index, configuration ->
            if (configuration.regionConfigurations.any { config -> config == productTemplateRegionConfiguration }) {
                view?.updateThumbnailIndex(index, inEditMode)
                return
            }
        }
    }

    /**
     * index must lie within pageConfigurations, because List.get throws IndexOutOfBoundsException
     * otherwise. The old page's selection is cleared first, and in edit mode its thumbnail is
     * redrawn so the highlight goes away before the index moves.
     */
    override fun setSelectedIndex(index: Int) {
        // Deselect any previously selected region
        pageConfigurations?.get(selectedIndex)?.selectedRegion = null

        if (inEditMode) {
            view?.updateThumbnailIndex(selectedIndex, inEditMode)
        }

        selectedIndex = index

        val template = pageConfigurations?.get(index)

        if (template == null) {
            return
        }

        // A page without a text region hides all six text-editing sheets and stops there.
        val textConfiguration =
            template.regionConfigurations.firstOrNull { configuration -> configuration is TextRegionConfiguration }
                ?: run {
                    view?.hideAlignBottomSheet()
                    view?.hideColorBottomSheet()
                    view?.hideFontBottomSheet()
                    view?.hideEditTextBottomSheet()
                    view?.hideSizeBottomSheet()
                    view?.hideTextEditingBottomSheet()
                    return
                }

        // In edit mode the page's first text region is selected automatically and its sheets are
        // filled, so text editing opens on the new page.
        if (inEditMode) {
            template.selectedRegion = textConfiguration.productTemplateRegion

            view?.updateTextBottomSheets(textConfiguration as TextRegionConfiguration)
            view?.updateThumbnailIndex(index, inEditMode)
        }
    }

    /**
     * There is no upper limit. The decrement button is re-enabled once the quantity goes above 1.
     */
    override fun increaseQuantity() {
        quantity++
        lineItem?.quantity = quantity
        assignLineItemQuantity()
        handleDecrementButton()
        view?.setQuantity(quantity)
    }

    /**
     * The quantity has a floor of 1. For example, at 2 it drops to 1 and the decrement button is
     * disabled; at 1 it stays at 1.
     */
    override fun decreaseQuantity() {
        if (quantity > 1) {
            quantity--
        }
        assignLineItemQuantity()
        handleDecrementButton()
        view?.setQuantity(quantity)
    }

    /**
     * Compares the template variant that fits the old product with the one that fits the new
     * product. If the variant is the same and the folded state is unchanged, the pages are kept.
     * If the variant differs, the pages are rebuilt with the same template. If no variant fits, or
     * the folded state changed, the template is dropped and a default single-region page is built.
     */
    override fun setSelectedProductItem(product: IProduct) {
        view?.showProgress()

        val selectedTemplateRatio = selectedTemplate?.getVariantFromProduct(selectedProduct)
        val newProductTemplateRatio = selectedTemplate?.getVariantFromProduct(product)

        // If the folded state of the product changes
        // We have to clear the page configs and update the thumbnails
        var forceUpdate = false
        if (selectedProduct.isProductFolded != product.isProductFolded) {
            forceUpdate = true
        }

        selectedProduct = product

        // A non-null variant means the current template still fits the new product, so it can be
        // kept.
        if (newProductTemplateRatio != null && !forceUpdate) {
            if (selectedTemplateRatio != newProductTemplateRatio) {
                pageConfigurations = null
                pageConfigurations = generateTemplatePageConfigurations(selectedTemplate, product)
                // Deselect previously selected regions from templates
                clearSelectedRegions()
            }
        } else {
            // The selected template doesn't fit the new product, so reset it
            selectedTemplate = null
            // Recomputed after the template is cleared. filterProductsForTemplate accepts every
            // product when there is no template, so the list is no longer narrowed to the old
            // template's ratio.
            products = calculateValidProducts(baseProductList, orderItem)
            pageConfigurations = null

            // get a default page configuration for the selected product
            pageConfigurations = generateTemplatePageConfigurations(null, selectedProduct)

            // Deselect previously selected regions from templates
            clearSelectedRegions()
        }
        // Page lists are rebuilt above, so editing restarts on the first page.
        selectedIndex = 0

        updateAncillaryViews(forceUpdate)

        handleThumbnailDisplay()
    }

    /**
     * A template offered for a different product is accepted only if the repository's template
     * list contains it. Choosing the template that is already selected skips the rebuild but still
     * refreshes the display.
     */
    override fun setSelectedTemplate(productTemplate: ProductTemplate?, forProduct: IProduct?) {
        // Ignore a template for another product unless the repository knows it
        if(forProduct != selectedProduct) {
            if(!templateRepository.getTemplates().contains(productTemplate)) {
                return
            }
        }

        if (selectedTemplate != productTemplate) {
            view?.showProgress()

            selectedTemplate = productTemplate
            pageConfigurations = generateTemplatePageConfigurations(productTemplate, selectedProduct)
            selectedIndex = 0

            // Deselect previously selected regions from templates
            clearSelectedRegions()
            // The valid products depend on the selected template's page ratio, so the product
            // sheet is recomputed after the template changes.
            updateProductBottomSheet()
        }

        updateViews(updateDisplayOnly = true, null)

        handleThumbnailDisplay()
    }

    /**
     * Unlike updateAncillaryViews, this takes the category name from the first matching product
     * rather than the last.
     */
    override fun updateProductBottomSheet() {
        products = calculateValidProducts(baseProductList, orderItem)

        view?.updateSelectProductBottomSheet(
            products,
            selectedProduct,
            products.find { product -> product.category?.id == categoryId }?.category.let { category -> category?.displayName }
                .orEmpty()
        )
    }

    /**
     * Linear search over all pages, returning the first configuration whose region equals the
     * argument. Returns null when nothing matches or there are no pages.
     */
    override fun getRegionConfiguration(productTemplateRegion: ProductTemplateRegion): ProductTemplateRegionConfiguration? {
        pageConfigurations?.forEach { page ->
            for (configuration in page.regionConfigurations) {
                if (configuration.productTemplateRegion == productTemplateRegion) {
                    return configuration
                }
            }
        }
        return null
    }

    /**
     * Stores the selection both on the presenter and on the current page.
     */
    override fun onProductTemplateRegionSelected(productTemplateRegion: ProductTemplateRegion?) {
        selectedRegion = productTemplateRegion
        pageConfigurations?.get(selectedIndex)?.selectedRegion = productTemplateRegion

        // With no template, a generated page holds exactly one image region, which is what allows
        // the cast to ImageRegionConfiguration below. A null selection then opens the image editor
        // for that region.
        if(productTemplateRegion == null) {
            if(selectedTemplate == null) {
                pageConfigurations?.get(selectedIndex)?.regionConfigurations?.firstOrNull()?.let { firstConfiguration ->
                    view?.showEditImageBottomSheet(
                        orderItem,
                        selectedProduct,
                        firstConfiguration as ImageRegionConfiguration
                    )
                }
            }
            return
        }

        val regionConfig = getRegionConfiguration(productTemplateRegion) ?: return

        // If the order has no photo for the product, the photo picker opens instead of the editor.
        // It asks for the product's minimumImages with nothing preselected, and on return
        // onPhotosUpdated rebuilds all pages.
        if (productTemplateRegion is ProductTemplateImageRegion) {
            if(orderItem.getPhoto(selectedProduct) == null) {
                view?.launchPhotoPicker(
                    selectedProduct.minimumImages,
                    listOf(),
                    regionConfig as ImageRegionConfiguration,
                    { view?.showProgress() },
                    { view?.hideProgress() },
                    { photos ->
                        view?.hideProgress()
                        onPhotosUpdated(
                            photos,
                            regionConfig,
                            true
                        )
                    }
                )
                return
            }
            view?.showEditImageBottomSheet(orderItem, selectedProduct, regionConfig as ImageRegionConfiguration)

        } else if (productTemplateRegion is ProductTemplateTextRegion) {
            view?.showEditTextControlsBottomSheet(regionConfig as TextRegionConfiguration)
        }
    }

    /**
     * In the product-first flow the picked photos replace the order's photos, except for photo
     * books. Resetting rebuilds every page, because region scale and offsets are computed from the
     * order's photo. Without a reset the pages are kept and the view scrolls to the region. The
     * photo-first flow only refreshes, and other order types are left unchanged.
     */
    override fun onPhotosUpdated(selectedPhotos: List<Photo>, productTemplateImageRegionConfiguration: ImageRegionConfiguration, resetPageConfigurations: Boolean) {
        if (orderItem is ProductFirstOrderItem) {
            if (!isPhotoBookProduct(selectedProduct)) {
                // Update any photos selected (since they could have changed the photo)
                orderItem.photos = selectedPhotos
            }

            if (resetPageConfigurations) {
                pageConfigurations = generateTemplatePageConfigurations(selectedTemplate, selectedProduct)
                // Deselect previous regions after reset
                clearSelectedRegions()
                updateViews(true, null)
            } else {
                // Deselect previous regions after update
                clearSelectedRegions()
                updateViews(true, productTemplateImageRegionConfiguration)
            }
            // The save button follows isSaveButtonEnabled, which turns true once the order has a
            // photo for the product.
            view?.updateSaveButtonState(isSaveButtonEnabled())
        } else if (orderItem is PhotoFirstOrderItem) {
            // Deselect previous regions after update
            clearSelectedRegions()
            updateViews(true, productTemplateImageRegionConfiguration)
            view?.updateSaveButtonState(isSaveButtonEnabled())
        }
    }

    /**
     * Replaces only page 0 of the line item; a line item without pages (its photos just picked)
     * gets the cover as its first. Nothing happens if the editor has no pages.
     */
    override fun updateBookCoverImage() {
        pageConfigurations?.firstOrNull()?.let { newPage ->
            lineItem?.pageConfigurations = lineItem?.pageConfigurations ?: mutableListOf(newPage)
            lineItem?.pageConfigurations?.set(0, newPage)
            // The template, its variant key for the current product and the template id are copied
            // along with the cover, so the line item matches the page it now holds.
            lineItem?.productTemplate = selectedTemplate
            lineItem?.productTemplateVariantId = selectedTemplate?.getVariantFromProduct(selectedProduct)?.key
            lineItem?.designerPrintTemplateId = selectedTemplate?.id
            view?.goToNextScreen(goBackToProducts = false)
        }
    }

    /**
     * Analytics run only outside the product-first flow. Editing with a changed product logs a
     * removal of the old product and an addition of the new one, while a new line item logs only
     * an addition.
     */
    override fun addToCart(isProductFirstFlow: Boolean) {
        // Only tracks add to cart for non-product-first flows
        if (!isProductFirstFlow) {
            lineItem?.let { existingLineItem ->
                if (existingLineItem.product != selectedProduct) {
                    tracker.logRemoveFromCart(existingLineItem.product)
                    tracker.logAddToCart(selectedProduct)
                }
            }

            if (lineItem == null) {
                tracker.logAddToCart(selectedProduct)
            }
        }

        // Uses the edited line item or a new one added to the order. If neither exists, the method
        // returns without navigating.
        val tempLineItem = lineItem ?: OrderHelper.addNewLineItem(orderItem, selectedProduct) ?: return
        tempLineItem.quantity = quantity
        tempLineItem.product = selectedProduct
        tempLineItem.productTemplate = selectedTemplate
        tempLineItem.productTemplateVariantId = selectedTemplate?.getVariantFromProduct(selectedProduct)?.key
        tempLineItem.designerPrintTemplateId = selectedTemplate?.id
        // toMutableList gives the line item its own list, but the page configuration objects
        // inside it are shared with this presenter.
        tempLineItem.pageConfigurations = pageConfigurations?.toMutableList()
        // Clear any svgFileLocations
        tempLineItem.svgFileLocations = mutableListOf()

        // Clear images
        tempLineItem.images.clear()
        tempLineItem.primaryImages.clear()
        // The product-first flow goes back to the product list; other flows go forward.
        view?.goToNextScreen(goBackToProducts = orderItem is ProductFirstOrderItem)
    }

    /**
     * Sizes come from the photo-book cover metadata. An orientation override decides the
     * orientation first, then the page shape, then the photo's orientation. For a 2400x1800 cover
     * on a portrait page (width less than height), minSize is 1800 and maxSize is 2400, so the
     * line item is vertical. On a landscape page the two swap and it is not vertical. minSize and
     * maxSize are used only for that flag.
     */
    override fun assignCoverImageToLineItem(
        componentImages: List<ComponentImage>,
        pageConfiguration: TemplatePageConfiguration
    ) {
        // Falls back to the order's line item for the selected product. If there is none, nothing
        // is assigned.
        val orderLineItem = lineItem ?: orderItem.getLineItem(selectedProduct) ?: return

        val page = pageConfiguration.page

        val bookMetadata = selectedProduct.productMetaData?.photoBookMetaData

        // Missing cover metadata gives 0 for both sides, so without an override maxSize is not
        // greater than minSize and the line item is not vertical. A square cover gives the same
        // result.
        val width = bookMetadata?.cover?.width?.toInt() ?: 0
        val height = bookMetadata?.cover?.height?.toInt() ?: 0

        val minSize = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                min(width, height)
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                max(width, height)
            }
            else -> {
                page?.let { pageItem ->
                    if (pageItem.width < pageItem.height) {
                        min(width, height)
                    } else {
                        max(width, height)
                    }
                } ?: run {
                    val photo = orderItem.getPhoto(selectedProduct)
                    val isPortrait = ImageSizeCalculator().isPortrait(photo)
                    if (isPortrait) {
                        min(width, height)
                    } else {
                        max(width, height)
                    }
                }
            }
        }
        val maxSize = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                max(width, height)
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                min(width, height)
            }
            else -> {
                page?.let { pageItem ->
                    if (pageItem.width < pageItem.height) {
                        max(width, height)
                    } else {
                        min(width, height)
                    }
                } ?: run {
                    val photo = orderItem.getPhoto(selectedProduct)
                    val isPortrait = ImageSizeCalculator().isPortrait(photo)
                    if (isPortrait) {
                        max(width, height)
                    } else {
                        min(width, height)
                    }
                }
            }
        }

        // Each new component image gets a remote location built from the client's upload bucket
        // and the device id.
        val bucket = v2Client.uploadBucket ?: ""

        componentImages.forEach {
            it.setRemoteFileLocation(
                bucket,
                sdk.deviceId
            )
        }

        // New images are appended to the existing component images, not swapped in, so repeated
        // calls add to the list. A new list is then assigned to the line item.
        val tempLineItemImages = ArrayList(orderLineItem.componentImages)
        tempLineItemImages.addAll(componentImages)

        orderLineItem.componentImages = tempLineItemImages

        // If orientation override is set then respect it
        // Otherwise the line item is vertical when maxSize is greater than minSize
        orderLineItem.vertical = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                true
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                false
            }
            else -> {
                maxSize > minSize
            }
        }

        // Clear the images regardless of the size
        orderLineItem.clearImages()

        orderLineItem.productTemplateVariantId = selectedTemplate?.getVariantFromProduct(selectedProduct)?.key
    }

    /**
     * Does the same orientation work as assignCoverImageToLineItem, but takes sizes from the
     * product's pixel width and height. It finds the line item by product equality among the
     * order's line items, clears only images, and also stores a copy of the page list.
     */
    override fun assignNewImageToLineItem(
        componentImages: List<ComponentImage>,
        pageConfiguration: TemplatePageConfiguration
    ) {

        val orderLineItem = lineItem ?: orderItem.lineItems.find { it.product == selectedProduct } ?: return

        val page = pageConfiguration.page

        // Products without pixel sizes give 0x0, which leaves the line item not vertical unless an
        // override is set.
        val width = selectedProduct.getPixelWidth(true) ?: 0
        val height = selectedProduct.getPixelHeight(true) ?: 0

        val minSize = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                min(width, height)
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                max(width, height)
            }
            else -> {
                page?.let { pageItem ->
                    if (pageItem.width < pageItem.height) {
                        min(width, height)
                    } else {
                        max(width, height)
                    }
                } ?: run {
                    val photo = orderItem.getPhoto(selectedProduct)
                    val isPortrait = ImageSizeCalculator().isPortrait(photo)
                    if (isPortrait) {
                        min(width, height)
                    } else {
                        max(width, height)
                    }
                }
            }
        }
        val maxSize = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                max(width, height)
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                min(width, height)
            }
            else -> {
                page?.let { pageItem ->
                    if (pageItem.width < pageItem.height) {
                        max(width, height)
                    } else {
                        min(width, height)
                    }
                } ?: run {
                    val photo = orderItem.getPhoto(selectedProduct)
                    val isPortrait = ImageSizeCalculator().isPortrait(photo)
                    if (isPortrait) {
                        max(width, height)
                    } else {
                        min(width, height)
                    }
                }
            }
        }

        val bucket = v2Client.uploadBucket ?: ""

        componentImages.forEach { componentImage ->
            componentImage.setRemoteFileLocation(
                bucket,
                sdk.deviceId
            )
        }

        val tempLineItemImages = ArrayList(orderLineItem.componentImages)
        tempLineItemImages.addAll(componentImages)

        orderLineItem.componentImages = tempLineItemImages

        // If orientation override is set then respect it
        // Otherwise the line item is vertical when maxSize is greater than minSize
        orderLineItem.vertical = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                true
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                false
            }
            else -> {
                maxSize > minSize
            }
        }
        // clear the images
        orderLineItem.images.clear()

        orderLineItem.productTemplateVariantId = selectedTemplate?.getVariantFromProduct(selectedProduct)?.key
        orderLineItem.pageConfigurations = pageConfigurations?.toMutableList()
    }

    /**
     * Prefers the current page's first text region, which it selects before opening the text
     * controls. Otherwise it uses the first image region. If the order has no photo yet, the
     * picker opens and nothing is selected; if there is a photo, the image region is selected and
     * its editor opens. A page with neither kind of region does nothing.
     */
    override fun handleEditTemplateSelected() {
        val templateConfigurations = pageConfigurations?.get(selectedIndex) ?: return

        val textConfiguration =
            templateConfigurations.regionConfigurations.firstOrNull { region -> region is TextRegionConfiguration }
        if (textConfiguration != null) {
            selectedRegion = textConfiguration.productTemplateRegion
            templateConfigurations.selectedRegion = selectedRegion
            view?.showEditTextControlsBottomSheet(textConfiguration as TextRegionConfiguration)
            return
        }

        val imageConfiguration =
            templateConfigurations.regionConfigurations.firstOrNull { region -> region is ImageRegionConfiguration }

        if (imageConfiguration != null) {
            if (orderItem.getPhoto(selectedProduct) == null) {
                view?.launchPhotoPicker(
                    selectedProduct.minimumImages,
                    listOf(),
                    imageConfiguration as ImageRegionConfiguration,
                    { view?.showProgress() },
                    { view?.hideProgress() },
                    { photos ->
                        view?.hideProgress()
                        onPhotosUpdated(photos, imageConfiguration, true)
                    }
                )
                return
            }
            selectedRegion = imageConfiguration.productTemplateRegion
            templateConfigurations.selectedRegion = selectedRegion
            view?.showEditImageBottomSheet(orderItem, selectedProduct, imageConfiguration as ImageRegionConfiguration)
        }
    }

    /**
     * Requests the page templates for the print service and keeps only the three card pages,
     * always in the order inside-left, inside-right, back, skipping any that are missing. Existing
     * page configurations are not rebuilt here, so only later calls to
     * generateTemplatePageConfigurations include these pages. Errors are printed, and the
     * completion callback is empty.
     */
    override fun getTemplatePages() {
        templateRepository.getTemplatePages(
            printService.id ?: "",
            { pages ->
                val productTemplatePages: MutableList<ProductTemplate> = mutableListOf()
                val cardInsideLeftPage = pages.find { page -> page.templateType == "card-inside-left" }
                val cardInsideRightPage = pages.find { page -> page.templateType == "card-inside-right" }
                val cardBackPage = pages.find { page -> page.templateType == "card-back" }

                cardInsideLeftPage?.let { template -> productTemplatePages.add(template) }
                cardInsideRightPage?.let { template -> productTemplatePages.add(template) }
                cardBackPage?.let { template -> productTemplatePages.add(template) }

                pageProductTemplate = productTemplatePages
            },
            { e ->
                e?.printStackTrace()
            },
            {
            }
        )
    }

    /**
     * Clears the selection on every page. The presenter's own selectedRegion field is left as it
     * is.
     */
    override fun clearSelectedRegions() {
        pageConfigurations?.forEach { configuration -> configuration.selectedRegion = null }
    }

    // region Private Methods
    private fun assignLineItemQuantity() {
        lineItem?.quantity = quantity
    }

    /**
     * The page strip is shown only for non-book products that need more than one image; a missing
     * minimumImages counts as 0 here. For example, minimumImages of 3 shows the strip, while 1 or
     * null hides it.
     */
    private fun handleThumbnailDisplay() {
        if (isPhotoBookProduct(selectedProduct) || (selectedProduct.minimumImages ?: 0) <= 1) {
            view?.hidePageThumbnails()
        } else {
            view?.showPageThumbnails(orderItem, selectedProduct, pageConfigurations ?: listOf())
        }
    }

    private fun handleDecrementButton() {
        if (quantity > 1) {
            view?.enableDecrementButton()
        } else {
            view?.disableDecrementButton()
        }
    }

    /**
     * The starting list depends on the order type. Designer prints use the products that fit the
     * order's photo, which must be a DesignerPrintsPhoto or the cast throws ClassCastException.
     * Product orders start with an empty list, and other orders use the non-art-print products.
     * The list is then narrowed by category, then by subcategory (a null subcategoryId keeps only
     * products whose subcategory is null), then by excluding products already in other line items
     * while keeping this line item's own, and finally by template ratio. An empty result asks the
     * view to finish.
     */
    private fun calculateValidProducts(products: List<IProduct>, orderItem: V2OrderItem): List<IProduct> {
        val lineItemProducts = orderItem.lineItems.mapNotNull { it.product }

        val isDesignerPrints = orderItem.isDesignerPrint
        val designerPrintProducts = if (isDesignerPrints) {
            ProductUtils.getDesignerPrintProducts(
                products,
                orderItem.getPhoto(null) as DesignerPrintsPhoto,
                enableArtPrints
            )
        } else if (orderItem.isProductOrderItem) {
            listOf<IProduct>()
        } else {
            ProductUtils.getNonArtPrintProducts(
                products,
            )
        }
        return designerPrintProducts
            .filter { it.categoryId.toString() == categoryId }
            .filter { it.productMetaData?.subcategoryId == subcategoryId }
            .filter { product ->
                (lineItemProducts.firstOrNull { it.id == product.id } == null) ||
                        (product.id == lineItem?.product?.id)
            }
            .filter { product ->
                filterProductsForTemplate(product)
            }.apply {
                if (isEmpty()) {
                    view?.finishActivity(goBackToProducts = false, flagNoValidTemplates = false, returnIntent = null)
                }
            }
    }

    /**
     * Compares the product's long-to-short side ratio with the first-page ratio of every variant
     * of the selected template, within 0.01. For example, a ratioOverride of "4:6" gives 6/4 =
     * 1.5, which matches a 1200x1800 variant page (1.5) but not an 8x10 one (1.25). With no
     * template selected, every product passes.
     */
    private fun filterProductsForTemplate(product: IProduct): Boolean {
        val width = max(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0)
        val height = min(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0)

        val productMetaData = product.productMetaData
        // Photo books use their cover size, other products use ratioOverride when it is set, and
        // otherwise their pixel size.
        val productRatio = if (isPhotoBookProduct(product)) {
            val coverWidth = productMetaData?.photoBookMetaData?.cover?.width?.toDouble() ?: 0.0
            val coverHeight = productMetaData?.photoBookMetaData?.cover?.height?.toDouble() ?: 0.0
            coverWidth.coerceAtLeast(coverHeight) / coverWidth.coerceAtMost(coverHeight)
        } else {
            val ratioOverride = productMetaData?.ratioOverride
            if (ratioOverride != null) {
                val leading = ratioOverride.split(":")[0].toDouble()
                val trailing = ratioOverride.split(":")[1].toDouble()
                leading.coerceAtLeast(trailing) / leading.coerceAtMost(trailing)
            } else {
                width.toDouble() / height
            }
        }

        val validProductRatios = mutableListOf<Double>()

        val template = selectedTemplate ?: return true
        template.variants?.forEach { variant ->
            getPageRatio(variant)?.let { ratio -> validProductRatios.add(ratio) }
        }

        for (ratio in validProductRatios) {
            if (abs(ratio - productRatio) < 0.01) {
                return true
            }
        }
        return false
    }

    /**
     * Uses only the variant's first page, as long side over short side. A variant without pages
     * gives null and adds no ratio.
     */
    private fun getPageRatio(variant: ProductTemplateVariant): Double? {
        return variant.pages?.firstOrNull()?.let { page ->
            page.width.toDouble().coerceAtLeast(page.height.toDouble()) /
                    page.width.toDouble().coerceAtMost(page.height.toDouble())
        }
    }

    /**
     * The first page always comes from the variant that fits the product, or from the product
     * alone when there is no template. Photo books and products needing at most one image stop
     * there. Other products get one more page for each card template loaded by getTemplatePages.
     */
    private fun generateTemplatePageConfigurations(
        selectedTemplate: ProductTemplate?,
        selectedProduct: IProduct
    ): MutableList<TemplatePageConfiguration> {
        val variant = selectedTemplate?.getVariantFromProduct(selectedProduct)

        val templatePage = variant?.pages?.firstOrNull()
        val pageConfigurations = mutableListOf<TemplatePageConfiguration>()

        // Add the cover-image
        pageConfigurations.add(
            generateTemplatePageConfiguration(
                variant,
                selectedTemplate,
                templatePage,
                selectedProduct
            )
        )

        // If it is a photo-book then we don't need to create the inside pages
        // It should only have a cover-image
        // Also if minimumImages for the selected product is 1 or does not exist(meaning 1) then we need to return only the cover
        if (isPhotoBookProduct(selectedProduct) || (selectedProduct.minimumImages ?: 1) <= 1) return pageConfigurations

        pageProductTemplate?.forEach { template ->
            val pageVariant = template.getVariantFromProduct(selectedProduct)
            val page = pageVariant?.pages?.firstOrNull()
            pageConfigurations.add(generateTemplatePageConfiguration(pageVariant, template, page, selectedProduct))
        }

        return pageConfigurations
    }

    /**
     * Without a variant or page, the result is one image region sized from the product. Otherwise
     * image regions are added before text regions, each kept in its source order. Each page gets a
     * fresh random id and starts with the presenter's current selectedRegion.
     */
    private fun generateTemplatePageConfiguration(
        variant: ProductTemplateVariant?,
        template: ProductTemplate?,
        page: ProductTemplatePage?,
        product: IProduct
    ): TemplatePageConfiguration {
        val regionConfigurations = arrayListOf<ProductTemplateRegionConfiguration>()
        if (variant == null || page == null) {
            // If no data can be found base the image size
            // off the order item or the first line item
            val regionConfig = generateImageRegionConfiguration(product)
            regionConfigurations.add(regionConfig)
        } else {
            val regions = arrayListOf<ProductTemplateRegion>()
            page.productTemplateImageRegions?.let { regions.addAll(it) }
            page.productTemplateTextRegions?.let { regions.addAll(it) }
            for (region in regions) {
                if (region is ProductTemplateTextRegion) {
                    val regionConfig = generateTextRegionConfiguration(region, variant)
                    regionConfigurations.add(regionConfig)
                }

                if (region is ProductTemplateImageRegion) {
                    val regionConfig = generateImageRegionConfiguration(region, variant)
                    regionConfigurations.add(regionConfig)
                }
            }
        }

        isPhotoBookProduct(selectedProduct)

        return TemplatePageConfiguration(
            UUID.randomUUID().toString(),
            template,
            page,
            selectedRegion,
            regionConfigurations,
            photo = lineItem?.photos?.firstOrNull()
        )
    }

    /**
     * Photo books take the first photo of the order's first line item, and first() throws
     * NoSuchElementException if there is none. Other products take the order's photo. The scale is
     * the larger of region width over photo width and region height over photo height, so the
     * photo covers the region, and the leftover is split evenly into negative offsets. For
     * example, a 4000x3000 photo in a 1000x500 region gives a scale of 0.25, an image of 1000x750,
     * offsetX 0 and offsetY -125.
     */
    private fun generateImageRegionConfiguration(
        region: ProductTemplateImageRegion,
        variant: ProductTemplateVariant
    ): ImageRegionConfiguration {
        // generate an image configuration that has
        // the default image position
        val photo = if (isPhotoBookProduct(selectedProduct)) {
            orderItem.lineItems.first().photos.first()
        } else {
            orderItem.getPhoto(null)
        }

        val scale = Math.max(
            region.width / (photo?.width?.toDouble() ?: 0.0),
            region.height / (photo?.height?.toDouble() ?: 0.0)
        ).toFloat()

        val imageWidth = (photo?.width?.toFloat() ?: 0F) * scale
        val imageHeight = (photo?.height?.toFloat() ?: 0F) * scale

        val extraHeight = region.height - imageHeight
        val offsetY = extraHeight / 2
        val offsetX = (region.width - imageWidth) / 2

        val imageRegionSettings = ImageRegionSettings(
            scale,
            scale,
            0f,
            0f,
            offsetX.toFloat(),
            offsetY.toFloat(),
            0f,
            0f,
            1f,
            photo
        )
        // Generates the initial component image
        val image =
            if (region.key.equals("main", ignoreCase = true) && photo != null) ComponentImage(
                photo.fileLocation,
                null,
                ComponentImageType.IMAGE_REGION,
                photo.checksum,
                photo.mimeType
            ) else null

        // The preview values repeat the initial settings, and the preview region takes the
        // region's own size.
        return ImageRegionConfiguration(
            variant = variant,
            productTemplateRegion = region,
            componentImage = image,
            settings = imageRegionSettings,
            previewScaleX = scale,
            previewScaleY = scale,
            previewRotation = 0f,
            previewOpacity = 0f,
            previewTranslationX = offsetX.toFloat(),
            previewTranslationY = offsetY.toFloat(),
            previewSaturation = 0f,
            previewBrightness = 0f,
            previewContrast = 1f,
            previewRegionWidth = region.width.toFloat(),
            previewRegionHeight = region.height.toFloat(),
            rawImageWidth = photo?.width,
            rawImageHeight = photo?.height,
            file = photo,
            selectedDisplayType = DisplayType.CENTER_CROP,
            filter = getDefaultFilter(selectedProduct)
        )
    }

    /**
     * This is the no-template page. A synthetic region at the origin takes the product's pixel
     * size, with the long and short sides set as width and height by the orientation override or
     * by the photo's orientation. For example, a 1800x1200 product with a landscape photo and no
     * override gives width 1800 and height 1200, while a portrait photo gives 1200x1800. The photo
     * is looked up for the argument product, but the sizes come from selectedProduct.
     */
    private fun generateImageRegionConfiguration(
        product: IProduct
    ): ImageRegionConfiguration {
        // generate an image configuration that has
        // the default image position
        val photo = if (isPhotoBookProduct(product)) {
            orderItem.lineItems.first().photos.first()
        } else {
            orderItem.getPhoto(product)
        }

        val width = selectedProduct.getPixelWidth(true) ?: 0
        val height = selectedProduct.getPixelHeight(true) ?: 0

        val maxSize = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                min(width, height).toFloat()
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                max(width, height).toFloat()
            }
            else -> {
                val photo = if (isPhotoBookProduct(selectedProduct)) {
                    orderItem.lineItems.first().photos.first()
                } else {
                    orderItem.getPhoto(selectedProduct)
                }
                val isPortrait = ImageSizeCalculator().isPortrait(photo)
                if (isPortrait) {
                    min(width, height).toFloat()
                } else {
                    max(width, height).toFloat()
                }
            }
        }
        val minSize = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                max(width, height).toFloat()
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                min(width, height).toFloat()
            }
            else -> {
                val photo = if (isPhotoBookProduct(selectedProduct)) {
                    orderItem.lineItems.first().photos.first()
                } else {
                    orderItem.getPhoto(selectedProduct)
                }
                val isPortrait = ImageSizeCalculator().isPortrait(photo)
                if (isPortrait) {
                    max(width, height).toFloat()
                } else {
                    min(width, height).toFloat()
                }
            }
        }

        // The scale is region size over photo size, taking the larger axis so the photo covers
        // the region (center crop). For example, a 3600x2000 photo in a 1800x1200 region gives
        // max(0.5, 0.6) = 0.6.
        val scale = max(maxSize / (photo?.width?.toDouble() ?: 0.0),
            minSize / (photo?.height?.toDouble() ?: 0.0))
            .toFloat()

        val imageWidth = (photo?.width?.toFloat() ?: 0F) * scale
        val imageHeight = (photo?.height?.toFloat() ?: 0F) * scale

        // With the example above (a 3600x2000 photo, scale 0.6), the image is 2160x1200, so
        // offsetX is (1800 - 2160) / 2 = -180 and offsetY is 0.
        val extraHeight = minSize - imageHeight
        val offsetY = extraHeight / 2
        val offsetX = (maxSize - imageWidth) / 2

        val imageRegionSettings = ImageRegionSettings(
            scale,
            scale,
            0f,
            0f,
            offsetX.toFloat(),
            offsetY.toFloat(),
            0f,
            0f,
            1f,
            photo
        )

        // Unlike a "main" template region, the no-template region starts with no component image.
        val image: ComponentImage? = null

        return ImageRegionConfiguration(
            variant = null,
            productTemplateRegion = ProductTemplateImageRegion().apply {
                this.width = maxSize.toDouble()
                this.height = minSize.toDouble()
                x = 0.0
                y = 0.0
            },
            componentImage = image,
            settings = imageRegionSettings,
            previewScaleX = scale,
            previewScaleY = scale,
            previewRotation = 0f,
            previewOpacity = 0f,
            previewTranslationX = offsetX.toFloat(),
            previewTranslationY = offsetY.toFloat(),
            previewSaturation = 0f,
            previewBrightness = 0f,
            previewContrast = 1f,
            previewRegionWidth = maxSize,
            previewRegionHeight = minSize,
            rawImageWidth = photo?.width,
            rawImageHeight = photo?.height,
            file = photo,
            selectedDisplayType = DisplayType.CENTER_CROP,
            filter = getDefaultFilter(selectedProduct)
        )
    }

    /**
     * The color is the available color with the region's hex. If none matches, it is the first
     * available color, and if the list is empty, a new color built from the region's color. The
     * font is matched by name ignoring case and is null when none matches. The size truncates to
     * an Int and defaults to 12 when missing. The region's alignment must name a TextAlignment
     * constant once uppercased, or valueOf throws IllegalArgumentException.
     */
    private fun generateTextRegionConfiguration(
        region: ProductTemplateTextRegion,
        variant: ProductTemplateVariant
    ): TextRegionConfiguration {
        val selectedColor = availableTextColors.find { color -> color.hex == region.color }
            ?: availableTextColors.firstOrNull()
            ?: V2ClientTemplateTextColor().apply {
                id = region.color
                hex = region.color
            }

        val selectedFont = availableTextFonts.find { font -> font.name.equals(region.font, ignoreCase = true) }
        val textRegionSettings = TextRegionSettings(
            selectedColor = selectedColor,
            text = region.placeHolderText,
            size = region.size?.toInt() ?: 12,
            fontType = selectedFont,
            alignment = TextAlignment.valueOf((region.alignment.uppercase(Locale.ROOT)))
        )
        // The chosen color is placed first in the offered list if it is not already there by hex
        // or id. With a non-empty color list the choice always comes from that list, so this only
        // adds the color built from the region when no colors are available.
        val textColors = ArrayList(availableTextColors)
        val usedColor = textColors.find { color -> color.hex == selectedColor.hex || color.id == selectedColor.id }
        if (usedColor == null) {
            textColors.add(0, selectedColor)
        }

        return TextRegionConfiguration(
            variant = variant,
            productTemplateRegion = region,
            settings = textRegionSettings,
            availableColors = textColors,
            availableFonts = availableTextFonts,
            minimumTextSize = minimumTextSize
        )
    }

    /**
     * True once the order has a photo for the selected product; the page contents play no part.
     */
    override fun isSaveButtonEnabled(): Boolean {
        if(orderItem.getPhoto(selectedProduct) != null) {
            return true
        }
        return false
    }
    // endregion
}
