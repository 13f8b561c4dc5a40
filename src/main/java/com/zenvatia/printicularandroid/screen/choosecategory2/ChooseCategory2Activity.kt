/*
 * Loads the product lists once per onCreate and keeps the outcome in two Compose states, listItems
 * (null until loaded) and hasFailed. setContent redraws CategoryGrid when either changes, so the
 * screen moves from spinner to grid, or to an error text, without further calls. toListItems, also
 * used by AdLandingActivity, puts each parent list before its children. For example, a parent with
 * children of sortOrder 1, 3 and none gives parent, 3, 1, none, and lists matching no category
 * drop out. A click opens TabbedProductSelectionActivity with the list's id under
 * product_list_key. The class is open so ChooseCategoryActivity reuses it unchanged.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.extensions.findEquivalentCategoryListItem
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.choosecategory2.model.ListItem
import com.zenvatia.printicularandroid.screen.choosecategory2.view.GridItem
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity
import moe.banana.jsonapi2.ArrayDocument

/**
 * The first screen: the print server's product lists for the current country, each shown as the
 * category it matches. Picking one opens the product selection for that list.
 */
open class ChooseCategory2Activity : DynamicLinkActivityKotlin(), AlwaysReadyActivity {

    /** Null while loading. */
    private val listItems = mutableStateOf<List<ListItem>?>(null)
    /**
     * Once true it stays true for this instance; CategoryGrid checks it before listItems.
     */
    private val hasFailed = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a ready app, no content is set and nothing loads.
        if (!isAppReady()) {
            return
        }
        setContent {
            MaterialTheme {
                CategoryGrid(listItems.value, hasFailed.value) { onCategoryClicked(it) }
            }
        }
        // Runs after setContent, so the spinner is already showing while the request is pending.
        loadCategories()
    }

    override fun getAnalyticsName(): String = "ChooseCategory"

    private fun loadCategories() {
        sdk.getProductLists(
            getCurrentCountry().countryInfo.countryCode,
            object : PrinticularCallback<ArrayDocument<V2ClientRegionProductList>> {
                override fun onSuccess(result: ArrayDocument<V2ClientRegionProductList>) {
                    // Assigning the state redraws the screen; an empty result shows an empty grid,
                    // not the error text.
                    listItems.value = result.toListItems()
                }

                override fun onFailure(printicularSdkError: PrinticularSdkError) {
                    tracker.logError("get_product_lists_failed", null, null, printicularSdkError.code, printicularSdkError.msg)
                    hasFailed.value = true
                }
            })
    }

    private fun onCategoryClicked(listItem: ListItem) {
        // This screen stays below the product selection, so back returns to the categories.
        startActivity(getProductSelectionIntent(this, listItem))
    }

    companion object {
        /**
         * Opens the product selection for the category's product list.
         */
        fun getProductSelectionIntent(context: Context, listItem: ListItem): Intent =
            Intent(context, TabbedProductSelectionActivity::class.java)
                .putExtra("product_list_key", listItem.categoryServerId)
    }
}

/**
 * The region's product lists and their child lists (highest sortOrder first, as tabs are), each
 * as the category its category name matches; a list that matches none is left out.
 */
internal fun List<V2ClientRegionProductList>.toListItems(): List<ListItem> =
    mapNotNull { it.productList }
        .flatMap { productList ->
            listOf<IProductList>(productList) + (productList.childProductListLists ?: emptyList())
                .sortedByDescending { it.sortOrder ?: 0 }
                .mapNotNull { it.childProductList }
        }
        .mapNotNull { it.toListItem() }

private fun IProductList.toListItem(): ListItem? {
    // Null when the metadata or its category name is missing, or when
    // findEquivalentCategoryListItem finds nothing; toListItems then drops the list.
    val categoryListItem = metaData?.categoryName?.findEquivalentCategoryListItem() ?: return null
    // Only an image marked as a thumbnail in its mobile metadata counts; with none, imageUri is
    // null.
    val thumbnail = productListImages?.firstOrNull { it.mobileMetaData?.isThumbnail == true }
    // categoryServerId takes the list id that getProductSelectionIntent sends on; title is the
    // display name and description the plain name.
    return ListItem(
        categoryServerId = id,
        title = displayName,
        description = name,
        imageUri = thumbnail?.url,
        categoryListItem = categoryListItem
    )
}

@Composable
private fun CategoryGrid(listItems: List<ListItem>?, hasFailed: Boolean, onClick: (ListItem) -> Unit) {
    val padding = dimensionResource(R.dimen.default_padding)
    // The title stays above all three states: error, loading and grid.
    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.activity_title_choose_category),
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            style = MaterialTheme.typography.titleLarge
        )
        // A failure is checked first, so the error text replaces the spinner while listItems is
        // still null.
        when {
            hasFailed -> Text(stringResource(R.string.category_load_failed), modifier = Modifier.padding(padding))
            listItems == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.padding(horizontal = padding)) {
                items(listItems) { listItem ->
                    GridItem(listItem) { onClick(listItem) }
                }
            }
        }
    }
}
