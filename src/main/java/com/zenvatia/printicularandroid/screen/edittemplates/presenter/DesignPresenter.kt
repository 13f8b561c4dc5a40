/*
 * Loads, pages and filters design templates for one product and pushes the results to a design
 * view held between subscribe and unsubscribe. Template loads from getTemplates and
 * setTemplateFilters report success to onGetTemplates and failure to onErrorGettingTemplates,
 * which switch the view between its list, retry and no-design states. Paged results go straight to
 * the view. Every view call is null-safe, so callbacks that arrive after unsubscribe do nothing.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DesignPresenter(
    private val orderItem: V2OrderItem,
    private val selectedProduct: IProduct,
    private val primaryCategoryId: Int?,
    private val templateType: String?,
    private val selectedTemplate: ProductTemplate?,
    private val repository: TemplateRepository,
    private val pagingListener: DesignActionListeners.PagingListener
) : EditTemplatesContract.DesignPresenter, BaseCoroutine {

    private var view: EditTemplatesContract.DesignView? = null
    private var hasLoadedDesign = false
    private var debounceJob: Job? = null

    override fun subscribe(designView: EditTemplatesContract.DesignView) {
        this.view = designView
    }

    override fun unsubscribe() {
        view = null
    }

    override suspend fun getTemplates(forceUpdate: Boolean) {
        view?.hideRetryLayout()
        view?.hideNoDesignView()
        view?.hideDesignRecyclerView()
        // A supplied primaryCategoryId takes priority over the product's own category id.
        val categoryId = primaryCategoryId ?: selectedProduct.categoryId
        // The filters argument is null here, while setTemplateFilters passes the chosen filters.
        // The final empty lambda means the repository's last callback does nothing.
        repository.getDesignTemplates(categoryId, templateType, getCategoryNamesList(), selectedProduct.isProductFolded, null, forceUpdate, {
            // Success!
            onGetTemplates()
        }, {
            // Error!
            onErrorGettingTemplates(it)
        }) {

        }
    }

    override suspend fun pageTemplates() {
        val categoryName = selectedProduct.category?.name
        // Paging uses only the product's category name, not the subcategory lookup that
        // getCategoryNamesList does for full loads.
        val categoryNames = if (categoryName != null) listOf(categoryName) else null
        val categoryId = primaryCategoryId ?: selectedProduct.categoryId
        repository.page(categoryId, templateType, categoryNames, selectedProduct.isProductFolded, {
            view?.updateTemplateRecyclerView(it)
        }, {
            // Error
            onErrorGettingTemplates(it)
        }, pagingListener::onLastPageLoaded)
    }

    /**
     * A CategoryListItem found by subcategory id takes priority, then the product's category name
     * alone; the result is null when neither exists.
     */
    private fun getCategoryNamesList(): List<String>? {
        val subCategoryId = selectedProduct.productMetaData?.subcategoryId
        val categoryListItem = CategoryListItem.getCategoryListItem(subCategoryId)
        val categoryName = selectedProduct.category?.name
        return if (categoryListItem != null) {
            categoryListItem.categoryNames
        } else if (categoryName != null) listOf(categoryName) else null
    }

    override suspend fun getTemplateFilters() {
        // Filter tags always use the product's category id, even when primaryCategoryId is set.
        repository.getProductTemplateTags(selectedProduct.categoryId, isFolded = selectedProduct.isProductFolded, onSuccess = {
            view?.showFilterRecyclerView()
            view?.updateFilterRecyclerView(selectedProduct.isProductFolded)
        }) {
            // A failed tag load hides the filter list instead of showing the retry layout.
            view?.hideFilterRecyclerView()
            it?.printStackTrace()
        }
    }

    override suspend fun setTemplateFilters(filters: List<ProductTemplateGroupTag>?) {
        repository.setSelectedFilters(filters)
        //Start the loading selector shimmer again
        view?.setUpLoadingDesignSelector()
        // The fetch is wrapped in a lambda so debounce can defer it; it always forces an update
        // and applies the new filters.
        val function: () -> Unit = {
            val categoryId = primaryCategoryId ?: selectedProduct.categoryId
            repository.getDesignTemplates(categoryId, templateType, getCategoryNamesList(), selectedProduct.isProductFolded, filters, true, {
                // Success!
                onGetTemplates()
            }, {
                // Error!
                onErrorGettingTemplates(it)
            }) {

            }
        }
        // debounce returns a function, and the trailing call runs it at once, cancelling any
        // pending fetch before scheduling this one.
        debounce(destinationFunction = function)()

    }

    private fun onGetTemplates() {
        hasLoadedDesign = true
        view?.showHandle()
        // Photo books use the first photo of the first line item, so at least one line item
        // holding one photo is expected.
        val photo = if(selectedProduct.isPhotoBookProduct()) {
            orderItem.lineItems.first().photos.first()
        }else{
            orderItem.getPhoto(selectedProduct)
        }
        view?.setUpDesignSelector(photo, selectedTemplate, orderItem.isDesignerPrint, repository, selectedProduct)
        view?.hideNoDesignView()
        view?.hideRetryLayout()
        view?.showDesignRecyclerView()
    }

    private fun onErrorGettingTemplates(throwable: Throwable?) {
        throwable?.printStackTrace()
        // hasLoadedDesign is set on both success and failure, so it marks a finished request, not
        // a successful one.
        hasLoadedDesign = true
        view?.showRetryLayout()
        view?.hideDesignRecyclerView()
        view?.hideNoDesignView()
    }

    /**
     * Each call of the returned function cancels the previous debounceJob before launching a new
     * one, so at most one fetch is pending; the default wait is 500 ms.
     */
    private suspend fun debounce(waitMs: Long = 500L,
                                 destinationFunction: () -> Unit
    ): () -> Unit {
        return {
            debounceJob?.cancel()
            debounceJob = launch {
                debounceCoroutine(debounceJob, waitMs, destinationFunction)
            }
        }
    }
}
