/*
 * Loads a product list and the templates of its rows through coroutines that wrap the SDK's
 * callback API. setUp starts one load per key in viewModelScope. load fetches every product list
 * for the country, finds the keyed one at any depth and publishes it as loading. It then fetches
 * every child list's rows in parallel, fills a map by child-list id and publishes isLoading false.
 * The screen reads uiState for the tabs and calls getProductGroups for each one, while
 * addOrderItem writes the chosen group into the shared order before the editor opens.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * What the tabbed product selection shows: the product list whose child lists are the tabs, and
 * whether its template rows are still loading.
 */
data class TabbedProductSelectionUiState(
    val productList: IProductList? = null,
    val isLoading: Boolean = false,
)

/**
 * Loads the product list named by the screen's key from the print server, then the templates of
 * each row of its child lists, one [ProductGroup] per row.
 */
class TabbedProductSelectionViewModel(
    private val sdk: PrinticularSDK,
    private val sPrinticularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker,
    private val countryCode: String,
) : ViewModel() {

    /**
     * Written only in load; exposing it as read-only State keeps every write inside the view
     * model.
     */
    private val _uiState = mutableStateOf(TabbedProductSelectionUiState())
    val uiState: State<TabbedProductSelectionUiState> = _uiState

    /**
     * The key whose load has already started; setUp compares against it to skip repeat calls.
     */
    private var productListKey: String? = null
    /**
     * Keyed by child-list id. It is a plain map, not Compose state, so the UI sees new groups only
     * through the uiState change published after the map is filled.
     */
    private val productGroups = mutableMapOf<String?, List<ProductGroup>>()

    /**
     * Loads the product list with the id [productListKey] once; a recreated screen calling again
     * with the same key keeps what is loaded.
     */
    fun setUp(productListKey: String?) {
        // A null key loads nothing; the key is recorded before the load finishes, so a second call
        // with the same key during loading also returns here.
        if (productListKey == null || productListKey == this.productListKey) {
            return
        }
        this.productListKey = productListKey
        viewModelScope.launch { load(productListKey) }
    }

    /**
     * The groups of a child list, in row order; empty until its templates are loaded.
     */
    fun getProductGroups(productList: IProductList): List<ProductGroup> =
        productGroups[productList.id].orEmpty()

    /**
     * Starts a product-first order item for the template's editing: the group becomes the order's
     * product group and a new order item is added. Returns the new item's position.
     */
    fun addOrderItem(productGroup: ProductGroup): Int {
        // Replaces any product group the shared order already had.
        sPrinticularOrder.productGroup = productGroup
        sPrinticularOrder.v2OrderItems.add(ProductFirstOrderItem())
        // The index of the item just appended: with 2 items already present this returns 2.
        return sPrinticularOrder.v2OrderItems.lastIndex
    }

    private suspend fun load(productListKey: String) {
        val productList = try {
            // A failed request surfaces as the PrinticularSdkError thrown by awaitResult and is
            // caught below; entries without a productList are dropped before the search.
            awaitResult { sdk.getProductLists(countryCode, it) }
                .mapNotNull { it.productList }
                .findProductList(productListKey)
        } catch (e: PrinticularSdkError) {
            tracker.logError("get_product_lists_failed", productListKey, null, e.code, e.msg)
            null
        }
        // Both a failed request and an unknown key end here, so uiState keeps its default and
        // isLoading is never set to true.
        if (productList == null) {
            tracker.logError("product_list_not_found", productListKey)
            return
        }
        _uiState.value = TabbedProductSelectionUiState(productList, isLoading = true)
        // coroutineScope suspends until every child list's groups are in, and the map is written
        // only after all of them have finished.
        coroutineScope {
            productList.childProductListLists.orEmpty()
                .mapNotNull { it.childProductList }
                .map { childList -> async { childList.id to loadProductGroups(childList) } }
                .awaitAll()
        }.forEach { (id, groups) -> productGroups[id] = groups }
        // Published after the map is filled, so the recomposition it triggers finds the groups in
        // getProductGroups.
        _uiState.value = TabbedProductSelectionUiState(productList, isLoading = false)
    }

    /**
     * One group per row with products, rows and products by ascending sortOrder. A row without
     * its own template type takes the list's.
     */
    private suspend fun loadProductGroups(productList: IProductList): List<ProductGroup> = coroutineScope {
        // A missing sortOrder counts as 0, so rows ordered 2, null, 1 come out as null, 1, 2;
        // sortedBy is stable, so equal orders keep the server's order.
        productList.productListRows.orEmpty()
            .sortedBy { it.sortOrder ?: 0 }
            .mapNotNull { row ->
                val products: List<IProduct> = row.productListRowProducts.orEmpty()
                    .sortedBy { it.sortOrder ?: 0 }
                    .mapNotNull { it.product }
                // A row whose entries all lack a product yields no group, so a tab can have fewer
                // groups than rows.
                if (products.isEmpty()) return@mapNotNull null
                val templateType = row.metaData?.templateType ?: productList.metaData?.templateType
                // Each row's templates load in parallel, chosen by the first product's category;
                // the Deferreds are awaited together, in row order.
                async { ProductGroup(products, loadTemplates(products.first(), templateType), templateType) }
            }
            .awaitAll()
    }

    /**
     * The first page of templates of the product's category and the template type; none when the
     * request fails.
     */
    private suspend fun loadTemplates(product: IProduct, templateType: String?): List<ProductTemplate> =
        try {
            // Asks for TEMPLATE_PAGE_SIZE templates from offset 0, filtered only by category and
            // template type; no later page is requested, so a category with 30 templates shows 20.
            awaitResult {
                sdk.getTemplates(null, product.categoryId.toString(), templateType, null, null, null, null,
                    TEMPLATE_PAGE_SIZE, 0, it)
            }.toList()
        } catch (e: PrinticularSdkError) {
            // The group is still built, just with no templates, so one failed row does not empty
            // the tab.
            tracker.logError("get_templates_failed", templateType, null, e.code, e.msg)
            emptyList()
        }

    /**
     * Turns a callback call into a suspend call: success resumes with the result, and failure
     * throws the PrinticularSdkError at the caller, where the try blocks above catch it.
     */
    private suspend fun <T> awaitResult(call: (PrinticularCallback<T>) -> Unit): T =
        suspendCancellableCoroutine { continuation ->
            call(object : PrinticularCallback<T> {
                override fun onSuccess(result: T) = continuation.resume(result)

                override fun onFailure(printicularSdkError: PrinticularSdkError) =
                    continuation.resumeWithException(printicularSdkError)
            })
        }

    /**
     * The list with that id among these lists and their child lists, depth first.
     */
    private fun List<IProductList>.findProductList(id: String): IProductList? {
        // A top-level match wins before any child list is searched; otherwise each list's children
        // are searched before its next sibling.
        for (productList in this) {
            if (productList.id == id) return productList
            productList.childProductListLists.orEmpty().mapNotNull { it.childProductList }
                .findProductList(id)?.let { return it }
        }
        return null
    }

    /**
     * The factory returns this class whatever modelClass asks for, so it must only be used to
     * obtain this view model.
     */
    object Factory {
        fun provideFactory(
            sdk: PrinticularSDK,
            sPrinticularOrder: PrinticularOrder,
            tracker: AnalyticsTracker,
            countryCode: String,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TabbedProductSelectionViewModel(sdk, sPrinticularOrder, tracker, countryCode) as T
        }
    }

    companion object {
        /**
         * Number of templates per request; loadTemplates fetches only this one page.
         */
        const val TEMPLATE_PAGE_SIZE = 20
    }
}
