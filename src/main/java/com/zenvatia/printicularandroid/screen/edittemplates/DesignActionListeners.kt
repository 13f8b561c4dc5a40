/*
 * Groups the callbacks that the template editor's sheets, design list and page thumbnails use to
 * report picks and edits back to the screen; each is a separate nested interface, so one screen
 * class can implement several of them.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * What the sheets and thumbnails of the template editor report to the screen.
 */
interface DesignActionListeners {

    /** A design picked in the design sheet (null: none) for a product. */
    interface ActionListener {
        /**
         * The previous design is passed as well, and both designs may be null, so a handler can
         * tell a change of design from a first pick or a clear.
         */
        fun onDesignSelected(design: ProductTemplate?, previouslySelectedDesign: ProductTemplate?, forProduct: IProduct?)
    }

    /** A size (product) picked in the size sheet. */
    interface ProductActionListener {
        fun onProductSelected(product: IProduct, previouslySelectedProduct: IProduct?)
    }

    /** The design list has loaded its last page. */
    interface PagingListener {
        fun onLastPageLoaded()
    }

    /** A region tapped on a page thumbnail. */
    interface SelectionListener {
        /**
         * ThumbnailRecyclerViewAdapter wires TemplatePageView.onRegionClicked to this for the
         * large pages only; the page strip never reports region taps.
         */
        fun onItemSelected(productTemplateRegion: ProductTemplateRegion)
    }

    /** An image region whose crop or filter was saved. */
    interface ImageRegionConfigurationListener {
        /**
         * The image sheet calls this from its Done button after saveRegionConfiguration, with the
         * same configuration object it was given. A class implementing both this and
         * TextRegionConfigEditListener gets two updateView overloads, told apart by parameter
         * type.
         */
        fun updateView(imageRegionConfiguration: ImageRegionConfiguration)
    }

    /** The text controls sheet's buttons, each opening its sheet for the region. */
    interface TextEditControlsListener {
        /**
         * Each button hands over the same text region configuration, and the handler chooses which
         * sheet to open for it.
         */
        fun onTextEditSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onFontSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onSizeSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onColorSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun onAlignSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration)
    }

    /** A text region changed by a text sheet; whether its current settings overflow the region. */
    interface TextRegionConfigEditListener {
        fun updateView(textRegionConfiguration: TextRegionConfiguration)
        fun wouldUpdateBreachBounds(textRegionConfiguration: TextRegionConfiguration): Boolean
    }
}
