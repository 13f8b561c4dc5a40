/*
 * Declares the template editor's MVP contracts: the screen View and its Presenter, presenters and
 * view holders for the large page list and the page strip, a design picker pair and an
 * image-region editing pair. ThumbnailListPresenter and ThumbnailPageListPresenter implement the
 * two list presenters. ThumbnailRecyclerViewAdapter.PageViewHolder is the view holder for both
 * lists, and EditImageRegionBottomSheetViewHolder is the EditImageRegionView that an
 * EditImagePresenter draws into.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings

/**
 * The template editor: one product of an order item designed page by page (template, photo in
 * each image region, text in each text region), its size, design and quantity.
 */
interface EditTemplatesContract {

    /**
     * Everything the presenter can change on screen; most bottom sheets come as a show and hide
     * pair, and the text sheets take the region configuration they edit.
     */
    interface View {
        /**
         * Sends the whole page list with the order item, the product and an optional photo,
         * whereas updateThumbnailIndex and updateThumbnailTextAtIndex touch only one page.
         */
        fun updateThumbnailView(templateConfiguration: List<TemplatePageConfiguration>, orderItem: V2OrderItem, product: IProduct, photo: Photo?)
        fun updateThumbnailIndex(index: Int, isInEditMode: Boolean)
        fun updateThumbnailTextAtIndex(index: Int, textRegionConfig: TextRegionConfiguration)
        fun updateAllThumbnails(isInEditMode: Boolean)
        fun showPageThumbnails(orderItem: V2OrderItem, product: IProduct, pages: List<TemplatePageConfiguration>)
        fun hidePageThumbnails()
        fun updateSaveButtonText()
        fun updateSaveButtonState(isEnabled: Boolean)
        fun showProgress()
        fun hideProgress()
        /**
         * setQuantity only shows a count; enabling the decrement button is a separate pair of
         * calls, so the caller keeps the two in step.
         */
        fun setQuantity(quantity: Int)
        fun enableDecrementButton()
        fun disableDecrementButton()
        /**
         * These are the click entry points on the view side; the presenter's side of a quantity
         * change is increaseQuantity and decreaseQuantity.
         */
        fun onIncrementQuantityClicked()
        fun onDecrementQuantityClicked()
        fun updateProductName(product: IProduct)
        fun updateSelectProductBottomSheet(products: List<IProduct>, selectedProduct: IProduct?, categoryName: String)
        /**
         * categoryId is an Int? here, unlike the presenter's String categoryId; forceUpdate has
         * the same name as the flag of DesignPresenter.getTemplates.
         */
        fun updateSelectDesignBottomSheet(orderItem: V2OrderItem, categoryId: Int?, templateType: String?, selectedTemplate: ProductTemplate?,
                                          product: IProduct, categoryName: String, forceUpdate: Boolean)
        fun updateTextBottomSheets(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun showProductBottomSheet()
        fun hideProductBottomSheet()
        fun showDesignBottomSheet()
        fun hideDesignBottomSheet()
        /**
         * Takes what EditImageRegionBottomSheetViewHolder.init needs to build its
         * EditImagePresenter: the order item, the product and the image region.
         */
        fun showEditImageBottomSheet(orderItem: V2OrderItem, selectedProduct: IProduct, productTemplateImageRegionConfiguration: ImageRegionConfiguration)
        fun hideEditImageBottomSheet()
        /**
         * This is the only text sheet whose configuration may be null.
         */
        fun showEditTextControlsBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration?)
        fun hideEditTextBottomSheet()
        fun showTextEditingBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideTextEditingBottomSheet()
        fun showFontBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideFontBottomSheet()
        fun showSizeBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideSizeBottomSheet()
        fun showColorBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideColorBottomSheet()
        fun showAlignBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideAlignBottomSheet()

        /**
         * Opens the photo picker for the region; onApply gets the picked photos once the first is
         * on disk.
         */
        fun launchPhotoPicker(selectionLimit: Int?, preSelectedPhotos: List<Photo>, productTemplateImageRegionConfiguration: ImageRegionConfiguration,
                              onDownLoadStarted: () -> Unit, onDownloadFailed: () -> Unit, onApply: (List<Photo>) -> Unit)

        /** Closes the screen: successful and whether an item was added, with the product id. */
        fun finishActivity(goBackToProducts: Boolean, flagNoValidTemplates: Boolean, returnIntent: String?)

        /** Goes on once the item is saved: to placing the order when goBackToProducts. */
        fun goToNextScreen(goBackToProducts: Boolean)
    }

    /**
     * Holds the editing session: the order item, an optional line item, the category and
     * subcategory ids, the print service, the store, the client and the product list, plus the
     * mutable selection of product, region and edit mode. view is nullable, so every call on it
     * has to allow for no subscribed view.
     */
    interface Presenter {
        val sdk: PrinticularSDK
        val orderItem: V2OrderItem
        val lineItem: V2LineItem?
        val categoryId: String
        val subcategoryId: String?
        val printService: IPrintService
        val baseProductList: List<IProduct>
        val store: IStore?
        val v2Client: IClient
        /**
         * The screen can write this directly through the setSelectedRegion extension, which
         * assigns it and does nothing else.
         */
        var selectedRegion: ProductTemplateRegion?
        var inEditMode: Boolean
        var view: View?
        var selectedProduct: IProduct

        fun subscribe(view: View)
        fun unsubscribe()
        fun updateViews(updateDisplayOnly: Boolean, regionConfiguration: ProductTemplateRegionConfiguration?)
        /**
         * These three are read as properties through the view package's extensions
         * isPhotoBookProduct, isEditing and isSaveButtonEnabled.
         */
        fun isPhotoBookProduct(): Boolean
        fun isEditing(): Boolean
        fun isSaveButtonEnabled(): Boolean
        fun updateTextOnThumbnailView(textRegionConfig: TextRegionConfiguration)
        fun updateEditingMode(inEditMode: Boolean)
        fun setSelectedIndex(index: Int)
        fun increaseQuantity()
        fun decreaseQuantity()
        fun setSelectedProductItem(product: IProduct)
        /**
         * Both arguments may be null, matching
         * DesignActionListeners.ActionListener.onDesignSelected, whose design and product can be
         * passed straight through.
         */
        fun setSelectedTemplate(productTemplate: ProductTemplate?, forProduct: IProduct?)
        fun updateProductBottomSheet()
        /**
         * May return null, so callers need a path for a region that has no configuration.
         */
        fun getRegionConfiguration(productTemplateRegion: ProductTemplateRegion): ProductTemplateRegionConfiguration?
        fun onProductTemplateRegionSelected(productTemplateRegion: ProductTemplateRegion?)
        fun onPhotosUpdated(selectedPhotos: List<Photo>, productTemplateImageRegionConfiguration: ImageRegionConfiguration, resetPageConfigurations: Boolean)
        fun updateBookCoverImage()
        fun addToCart(isProductFirstFlow: Boolean)
        fun assignCoverImageToLineItem(componentImages: List<ComponentImage>, pageConfiguration: TemplatePageConfiguration)
        fun assignNewImageToLineItem(componentImages: List<ComponentImage>, pageConfiguration: TemplatePageConfiguration)
        fun handleEditTemplateSelected()
        fun getTemplatePages()
        fun clearSelectedRegions()
    }

    /** The pages shown large, one at a time. */
    interface ThumbnailListPresenter {
        fun getItemCount(): Int
        fun onBindThumbnail(position: Int, viewHolder: ThumbnailViewHolder)
        fun setIsInEditMode(isInEditMode: Boolean)
        fun setProduct(product: IProduct)
        fun setTemplatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>)
    }

    /** The strip of small pages, one of them selected. */
    interface ThumbnailPageListPresenter {
        var selectedIndex: Int
        fun getItemCount(): Int
        fun onBindPage(position: Int, viewHolder: ThumbnailViewHolder)
    }

    /**
     * Implemented by ThumbnailRecyclerViewAdapter.PageViewHolder and bound by both list
     * presenters.
     */
    interface ThumbnailViewHolder {
        /**
         * The large list always passes isSelected false and the strip always passes isInEditMode
         * false, so each flag has a single source.
         */
        fun bind(page: TemplatePageConfiguration, product: IProduct, photo: Photo?, isInEditMode: Boolean, isSelected: Boolean)
        /**
         * Redraws one text region without a full bind.
         */
        fun updateText(textRegionConfig: TextRegionConfiguration)
        /** Whether the region holding these settings would overflow with them. */
        fun determineIfTextWouldBreachBounds(settings: TextRegionSettings, variant: ProductTemplateVariant): Boolean
    }

    interface DesignPresenter {
        fun subscribe(designView: DesignView)
        fun unsubscribe()
        /**
         * These are suspend functions, so callers run them from a coroutine.
         */
        suspend fun getTemplates(forceUpdate: Boolean)
        suspend fun pageTemplates()
        suspend fun getTemplateFilters()
        suspend fun setTemplateFilters(filters: List<ProductTemplateGroupTag>?)
    }

    interface DesignView {
        fun setUpLoadingDesignSelector()
        fun setUpDesignSelector(photo: Photo?, selectedTemplate: ProductTemplate?, isDesignerPrint: Boolean, repository: TemplateRepository, product: IProduct)
        fun updateTemplateRecyclerView(templates: List<ProductTemplate>)
        fun showDesignRecyclerView()
        fun hideDesignRecyclerView()
        fun showFilterRecyclerView()
        fun hideFilterRecyclerView()
        fun updateFilterRecyclerView(isFolded: Boolean)
        fun hideNoDesignView()
        fun showRetryLayout()
        fun hideRetryLayout()
        fun showHandle()
    }

    /**
     * Built by the image sheet from the order item, product, photo, region configuration and
     * whiteSpaceEnabled; the sheet's Done button calls setSelectedFilter and then
     * saveRegionConfiguration, in that order.
     */
    interface EditImagePresenter {
        val orderItem: V2OrderItem
        val product: IProduct
        val photo: Photo?
        val imageRegionConfiguration: ImageRegionConfiguration
        val whiteSpaceEnabled: Boolean
        val frameType: FrameType?

        fun subscribe(view: EditImageRegionView)
        fun unsubscribe()
        fun saveRegionConfiguration()
        /**
         * The image sheet passes false when it first binds and true from updateAndResetView.
         */
        fun updateView(isResetting: Boolean)
        fun isEdited(): Boolean
        fun setSelectedFilter(filter: FilterType?)
    }

    /**
     * Implemented by the image sheet, whose updateThumbnailView draws into its crop view and does
     * nothing before the sheet holds a configuration.
     */
    interface EditImageRegionView {
        /** What the editing view shows now, or null before it has laid out its photo. */
        val templateRegionInformation: TemplateRegionInformation?
        fun setUpFilterSelector()
        fun updateThumbnailView(settings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct, photo: Photo?, isResetting: Boolean)
    }
}
