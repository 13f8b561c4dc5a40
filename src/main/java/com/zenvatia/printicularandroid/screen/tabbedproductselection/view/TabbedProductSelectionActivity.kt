/*
 * Shows a product chooser as tabs over swipeable pages. Once the app is ready, the activity builds
 * a TabbedProductSelectionViewModel, passes it the list key from the intent and renders Content
 * from the model's uiState. Content sorts the child lists and picks a starting tab. One
 * selectedIndex and one PagerState keep the top-bar tabs and the HorizontalPager pages in step.
 * Each page lists product groups from the view model, each group being a row of template
 * thumbnails whose tap reports the product and template. While uiState is loading, a centred
 * spinner with a wait message replaces the whole screen.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListList
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

/**
 * Hosts the screen; sdk, tracker, isAppReady and getCurrentCountry are not declared here and come
 * from the inherited types.
 */
class TabbedProductSelectionActivity : DynamicLinkActivityKotlin(), BaseCoroutine, AlwaysReadyActivity {

    /**
     * Assigned only after the readiness check passes, so reading it when onCreate returned early
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: TabbedProductSelectionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns after super.onCreate, so a not-ready app gets no view model and no content at
        // all.
        if (!isAppReady()) {
            return
        }

        // The factory receives the sdk, the shared static order from BaseActivityKotlin, the
        // tracker and the current country code; ViewModelProvider hands back the same instance
        // across configuration changes of this activity.
        viewModel = ViewModelProvider(
            this,
            TabbedProductSelectionViewModel.Factory.provideFactory(
                sdk = sdk,
                sPrinticularOrder = BaseActivityKotlin.sPrinticularOrder,
                tracker = tracker,
                countryCode = getCurrentCountry().countryInfo.countryCode
            )
        ).get(TabbedProductSelectionViewModel::class.java)

        // The extra is null when the launching intent did not set PRODUCT_LIST_KEY, and setUp
        // receives it as is.
        viewModel.setUp(intent.getStringExtra(PRODUCT_LIST_KEY))
        // The remember keyed on this activity keeps one back-press lambda per instance, so Content
        // is not handed a new function on every recomposition.
        setContent {
            Content(
                viewModel = viewModel,
                onBackPressed = remember(this) {
                    { onBackPressed() }
                }
            )
        }
    }

    /**
     * Name under which this screen is reported to analytics.
     */
    override fun getAnalyticsName(): String = "ChooseProduct"

    companion object {
        /**
         * Intent extra key under which callers pass the product list identifier read in onCreate.
         */
        const val PRODUCT_LIST_KEY = "product_list_key"
    }
}

@Composable
fun Content(
    viewModel: TabbedProductSelectionViewModel,
    onBackPressed: () -> Unit
) {
        // Reading .value inside composition subscribes Content to the state, so each new uiState
        // recomposes the screen.
        val uiState = viewModel.uiState.value

        val productList = uiState.productList

        // Highest sortOrder comes first; for example, sort orders 1, 3, 2 become 3, 2, 1. If the
        // list or its children are null, Content returns and draws nothing, not even the loading
        // view.
        val productListLists = productList
            ?.childProductListLists
            ?.sortedByDescending { it.sortOrder } ?: return

        // The first list whose metaData is flagged default becomes the start tab. indexOfFirst
        // gives -1 when none is flagged, and that is raised to 0. With sorted orders 3, 2, 1 and
        // the default on the list with order 1, the index is 2.
        val currentSelectedIndex = productListLists
            .indexOfFirst { it.metaData?.isDefault == true }
            .coerceAtLeast(0)

        val coroutineScope = rememberCoroutineScope()
        // The computed default is used only on first composition; later uiState changes do not
        // reset the user's selection.
        val selectedIndex = remember { mutableIntStateOf(currentSelectedIndex) }

        // The page count lambda reads the list size on demand, so the pager follows the current
        // number of lists; initialPage only matters when the state is first created.
        val pagerState = rememberPagerState(
            initialPage = selectedIndex.intValue,
            initialPageOffsetFraction = 0f
        ) { productListLists.size }

        // All remembered state sits above this branch, so the selected tab and pager position
        // survive switching between loading and content.
        if (uiState.isLoading) {
            LoadingView()
        } else {

            // statusBarsPadding keeps the top bar below the system status bar.
            Scaffold(
                modifier = Modifier.statusBarsPadding(),
                topBar = {
                    ContentBody(
                        productListLists = productListLists,
                        onBackPressed = onBackPressed,
                        coroutineScope = coroutineScope,
                        pagerState = pagerState,
                        selectedIndex = selectedIndex
                    )()
                },
                content = { paddingValues ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues = paddingValues),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Each page hands the pager's page scope and page index to the composable
                        // returned by ContentPagerPage, which also receives the shared
                        // selectedIndex.
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                        ) { page ->
                            ContentPagerPage(
                                productListLists = productListLists,
                                viewModel = viewModel,
                                selectedIndex = selectedIndex
                            )(this, page)
                        }
                    }
                }
            )
        }
}

@Composable
fun LoadingView() {
    // Resources are read during composition, so theme or configuration changes pick up new values.
    val colorAccent = colorResource(R.color.colorAccent)
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The column is centred in the full-screen box, and both children centre themselves
        // horizontally inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(alignment = Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CircularProgressIndicator(
                modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                color = colorAccent
            )
            Text(
                text = stringResource(id = R.string.please_wait),
                modifier = Modifier
                    .align(alignment = Alignment.CenterHorizontally)
                    .padding(top = defaultPadding),
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Stateless: the selected tab arrives as a plain Int, and a tap is only reported through
 * onSelectedPageChanged, so the caller must update the index and the pager itself.
 */
@Composable
fun ProductScreenTopBar(
    productListLists: List<IProductListList>,
    selectedIndex: Int,
    onBackPressed: () -> Unit,
    onSelectedPageChanged: (Int) -> Unit,
) {
    val smallElevation = dimensionResource(R.dimen.small_elevation)
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    val doublePadding = dimensionResource(R.dimen.double_padding)
    val tabLayoutBackground = colorResource(R.color.cardview_light_background)
    val accentColor = colorResource(R.color.colorAccent)
    val tabIndicatorHeight = dimensionResource(R.dimen.tab_indicator_height)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shadowElevation = smallElevation
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(
                    onClick = onBackPressed,
                    content = {
                    }
                )
                Text(
                    text = stringResource(id = R.string.activity_title_choose_product),
                    modifier = Modifier
                        .weight(1f)
                        .padding(doublePadding),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = stringResource(id = R.string.toolbar_version_name),
                    modifier = Modifier
                        .padding(end = defaultPadding),
                    fontWeight = FontWeight.Light,
                    style = MaterialTheme.typography.titleSmall
                )
            }

            // With zero or one list no tab row is drawn, leaving just the back button, title and
            // version text.
            if (productListLists.size > 1) {
                // The indicator and the tabs get the same selectedIndex as TabRow, so all three
                // must agree for the highlight to match.
                TabRow(
                    selectedTabIndex = selectedIndex,
                    modifier = Modifier
                        .background(tabLayoutBackground),
                    indicator = { tabPositions ->
                        ProductScreenTabIndicator(
                            selectedIndex = selectedIndex,
                            accentColor = accentColor,
                            tabIndicatorHeight = tabIndicatorHeight
                        )(tabPositions)
                    },
                    tabs = {
                        ProductTabs(
                            productListLists = productListLists,
                            selectedIndex = selectedIndex,
                            onTabSelected = onSelectedPageChanged
                        )
                    }
                )
            }
        }
    }
}

/**
 * One tab per list: its child list's display name, and its tab icon when the list has one (the
 * image flagged selected while the tab is selected).
 */
@Composable
fun ProductTabs(
    productListLists: List<IProductListList>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
) {
    productListLists.forEachIndexed { index, productListList ->
        val productList = productListList.childProductList
        val selected = index == selectedIndex
        // Only images flagged as tab icons that also have a URL are kept; a list with no child
        // list yields an empty list here.
        val tabIcons = productList?.productListImages.orEmpty()
            .filter { it.mobileMetaData?.isTabIcon == true && it.url != null }
        // The unselected-state icon is the first tab icon not flagged selected; the selected-state
        // icon is the first one that is flagged selected.
        val imageUrl = tabIcons.firstOrNull { it.mobileMetaData?.isSelected != true }?.url
        val selectedImageUrl = tabIcons.firstOrNull { it.mobileMetaData?.isSelected == true }?.url
        Tab(
            selected = selected,
            onClick = { onTabSelected(index) },
            text = { ProductScreenTabTitle(productList?.displayName ?: "")() },
            icon = if (imageUrl != null || selectedImageUrl != null) {
                {
                    ProductScreenTabImage(
                        selected = selected,
                        selectedImageUrl = selectedImageUrl ?: imageUrl!!,
                        imageUrl = imageUrl ?: selectedImageUrl!!
                    )()
                }
            } else null
        )
    }
}

/**
 * Moves the pager to the tab picked in the top bar.
 */
suspend fun scrollToSelectedPage(pagerState: PagerState, selectedIndex: Int) {
    // Suspends until the animation finishes, so it must run in a coroutine, such as one from the
    // composition's rememberCoroutineScope; that scope is cancelled when it leaves composition.
    pagerState.animateScrollToPage(selectedIndex)
}

@Composable
fun PagerView(viewModel: TabbedProductSelectionViewModel,
              productList: IProductList
) {
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    // The view model is asked for the groups again on every composition of this page.
    val productGroups = viewModel.getProductGroups(productList = productList)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(defaultPadding)
    ) {
        // One lazy item per product group, each drawn by the composable that
        // PagerViewProductGroupItem returns for the item scope and index.
        items(count = productGroups.size) { index ->
            PagerViewProductGroupItem(
                items = productGroups,
                productList = productList,
                viewModel = viewModel
            )(this, index)
        }
    }
}

@Composable
fun CollectionSegment(productListName: String,
                      viewModel: TabbedProductSelectionViewModel,
                      productGroup: ProductGroup,
                      product: IProduct,
                      templates: List<ProductTemplate>)
{
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    // The composition's context is what getCollectionName uses to resolve its string resources.
    val context = LocalContext.current
    // Layout for each category
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = defaultPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = getCollectionName(
                    context = context,
                    name = productListName,
                    product = product
                ),
                modifier = Modifier.padding(top = defaultPadding, bottom = defaultPadding),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Horizontally scrolled grid with template images
            LazyHorizontalGrid(
                rows = GridCells.Fixed(1), // 1 row grid
                modifier = Modifier
                    .fillMaxWidth()
                    .height(dimensionResource(id = R.dimen.template_grid_height))
            ) {
                // Keys must be unique and non-null: a template with a null id throws here, and
                // duplicate ids break the lazy grid.
                items(
                    count = templates.size,
                    key = { index -> templates[index].id!! }
                ) { index ->
                    CollectionSegmentTemplateItem(
                        items = templates,
                        product = product,
                        viewModel = viewModel,
                        productGroup = productGroup,
                        context = context
                    )(this, index)
                }
            }
        }
    }
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun TemplateViewItem(
    product: IProduct,
    productTemplate: ProductTemplate,
    onClick: (IProduct, ProductTemplate) -> Unit
) {

    // The thumbnail URL is handed straight to Glide, which loads and caches the image.
    val url = productTemplate.thumbnail.url
    val smallPadding = dimensionResource(R.dimen.small_padding)
    val tinyElevation = dimensionResource(R.dimen.tiny_elevation)
    // Padding comes before shadow, so the shadow is drawn around the inset square, not the full
    // cell.
    val modifier = Modifier
        .aspectRatio(1f)
        .fillMaxWidth()
        .padding(smallPadding)
        .shadow(elevation = tinyElevation)

    // The whole padded square is the tap target, and it reports both the product and the chosen
    // template.
    Box(
        modifier = modifier
            .clickable { onClick(product, productTemplate) },
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder drawable shows until Glide finishes loading, and the image is cropped to
        // fill the square.
        GlideImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.aspectRatio(1f),
            contentScale = ContentScale.Crop,
            loading = placeholder(R.drawable.img_placeholder)
        )
    }
}

/**
 * Builds the row title. First the category text is resolved: the string resource mapped from the
 * product's subcategory id, or else the product category's display name. Then the list name picks
 * a trademark prefix for that category.
 */
private fun getCollectionName(
    context: Context,
    name: String,
    product: IProduct
): String {
    var category = ""
    val subCategoryId = product.productMetaData?.subcategoryId
    // The lookup gets the subcategory id as is, null included, and a null result sends control to
    // the fallback branch.
    val categoryListItem = CategoryListItem.getCategoryListItem(subCategoryId)
    if (categoryListItem != null) {
        category = context.getString(categoryListItem.nameResId)
    } else {
        // Without a category object, the category stays an empty string and the title can end with
        // a trailing space.
        product.category?.let { category = it.displayName ?: "" }
    }
    // Matching is case-insensitive and checked in order, so a name containing both "nba" and "hot"
    // gets the NBA string, because that test runs first.
    if (name.lowercase().contains("barbie")) {
        return "${context.getString(R.string.barbie_tm)} $category"
    } else if (name.lowercase().contains("nba")) {
        return "${context.getString(R.string.nba_wheels_tm)} $category"
    } else if (name.lowercase().contains("hot")) {
        return "${context.getString(R.string.hot_wheels_tm)} $category"
    }

    // When none of the three substrings matches, the resolved category is not used at all; the
    // title is the product's short description, or empty when it has none.
    return product.shortDescription ?: ""
}
