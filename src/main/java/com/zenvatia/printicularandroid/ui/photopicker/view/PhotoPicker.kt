/*
 * Shows a scrollable tab row with one tab per photo data source, above a full-size horizontal
 * pager. Tapping a tab sets the selected source on the view model, then launches
 * selectPhotoDataSourceTab in a coroutine with the shared pager state. Each pager page renders
 * PagerView, which picks its content from the state of the view model's selected source. PagerView
 * also watches the view model's launchWebView URL, opens it in a Custom Tab, and hands the
 * activity result back to handleWebViewResult.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.ui.photopicker.model.DataSourceState
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PhotoPicker(viewModel: PhotoDataSourceViewModel, onClick: (Photo) -> Unit) {
    // This is a plain local recomputed from the view model on each recomposition, not remembered
    // state, so the assignment in onClick only changes the value passed to
    // selectPhotoDataSourceTab; the highlighted tab follows selectedDataSource.
    var selectedTabIndex: Int = viewModel.photoDataSources.indexOf(viewModel.selectedDataSource.value)

    // The page count lambda reads the list size each time it is queried, so the pager tracks the
    // current number of sources.
    val pagerState = rememberPagerState(pageCount = { viewModel.photoDataSources.size })
    val coroutineScope = rememberCoroutineScope()
    val accentColor = colorResource(id = R.color.colorAccent)
    val unselectedColor = colorResource(id = R.color.colorUnselected)
    val tabIndicatorHeight = dimensionResource(id = R.dimen.tab_indicator_height)
    val backgroundColor = colorResource(id = R.color.material_grey_100)
    ScrollableTabRow(
        modifier = Modifier.background(Color.White),
        selectedTabIndex = selectedTabIndex,
        edgePadding = 2.dp,
        indicator = { tabPositions ->
            Box(
                Modifier
                    .tabIndicatorOffset(tabPositions[selectedTabIndex])
                    .background(accentColor)
                    .height(tabIndicatorHeight)
            )
        }) {
        // Tabs follow list order, so a tab's index is also its index in photoDataSources and in
        // the pager.
        viewModel.photoDataSources.forEachIndexed { index, photoDataSource ->
            val isSelected = index == selectedTabIndex
            val isWallArt = photoDataSource.sourceType == EnumSourceType.WALL_ART
            // A missing album list counts as zero, so the title shows only for non-wall-art
            // sources with at least three albums: three albums shows it, two hides it.
            val showTitleText = !isWallArt && (photoDataSource.albumList?.size ?: 0) > 2
            Tab(
                selected = isSelected,
                onClick = {
                    selectedTabIndex = index
                    viewModel.setSelectedDataSource(photoDataSource)
                    coroutineScope.launch {
                        // isSelected was captured at composition, before this click, so it is true
                        // only when the user taps the tab that was already selected;
                        // selectedTabIndex here is already the tapped index.
                        selectPhotoDataSourceTab(
                            pagerState = pagerState,
                            coroutineScope = coroutineScope,
                            viewModel = viewModel,
                            index = index,
                            isSelected = isSelected,
                            showTitleText = showTitleText,
                            selectedTabIndex = selectedTabIndex,
                            photoDataSource = photoDataSource
                        )
                    }
                },
                text = {
                    photoDataSourceTabText(
                        photoDataSource,
                        isSelected,
                        accentColor,
                        unselectedColor, showTitleText
                    )
                },
                icon = {
                    photoDataSourceTabIcon(
                        photoDataSource = photoDataSource,
                        isSelected = isSelected,
                        accentColor = accentColor,
                        unselectedColor = unselectedColor
                    )
                },
                modifier = Modifier.wrapContentWidth()
            )
        }
    }
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(backgroundColor),
    ) {
        // Every page draws the same view for the currently selected source, whatever the page
        // index is.
        PagerView(coroutineScope, pagerState, viewModel, onClick)
    }
}

@Composable
private fun PagerView(
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    viewModel: PhotoDataSourceViewModel,
    onClick: (Photo) -> Unit
) {
    // remember keeps the view model's state object across recompositions, and the delegate reads
    // its current value, so a change of selected source recomposes this view.
    val photoDataSource by remember { viewModel.selectedDataSource }
    val context = LocalContext.current
    val launchWebView by viewModel.launchWebView

    // The Custom Tab result code goes to the view model together with the context captured at
    // composition.
    val startActivityForResult = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            viewModel.handleWebViewResult(result.resultCode, context)
        }

    // The effect restarts whenever the URL value changes, and a null value does nothing.
    LaunchedEffect(launchWebView) {
        launchWebView?.let { url ->
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.intent.data = Uri.parse(url)
            startActivityForResult.launch(customTabsIntent.intent)
            // Clearing the URL after launching means a later request for the same URL is still
            // seen as a change and triggers the effect again.
            viewModel.showWebView(null)
        }
    }

    // Nothing is drawn while no source is selected.
    photoDataSource?.let { dataSource ->
        when (dataSource.state) {
            DataSourceState.LOGGED_OUT -> DataSourceLogInView(dataSource, viewModel)
            DataSourceState.FAILED_TO_LOAD -> RetryView(viewModel)
            DataSourceState.LOGGED_IN -> {
                dataSource.albumList?.let {
                    val isLocalAlbum = dataSource.sourceType == EnumSourceType.LOCAL
                    // This is true only when a selected album reports a count of zero or less. A
                    // missing album or missing count gives false.
                    val isEmptyAlbum = dataSource.selectedAlbum?.photosCount?.let { cnt ->
                        cnt <= 0
                    } ?: false
                    // The empty-album screen applies only to local sources. Empty albums from
                    // other sources fall through to the grid or the loading branch.
                    if (isLocalAlbum && isEmptyAlbum) {
                        NoItemsView(
                            coroutineScope = coroutineScope,
                            viewModel = viewModel,
                            pagerState = pagerState
                        )
                    } else if (dataSource.selectedAlbum == null || dataSource.photos != null || dataSource.sourceType == EnumSourceType.WALL_ART) {
                        // The grid is shown when no album is selected, when photos are already
                        // loaded, or for wall art. A local album with a count of 5 and null photos
                        // goes to the loading branch instead.
                        PhotoGrid(
                            dataSource = dataSource,
                            viewModel = viewModel,
                            onClick = onClick
                        )
                    } else {
                        LoadingView()
                        // loadPhotos is called from composition, so it runs again on every
                        // recomposition of this branch until photos becomes non-null.
                        viewModel.loadPhotos(LocalContext.current, dataSource.selectedAlbum)
                    }
                } ?: run {
                    // With no album list yet, Google Photos shows a prompt whose action creates a
                    // session. Other sources request their albums directly from composition.
                    if (dataSource.sourceType == EnumSourceType.GOOGLE_PHOTOS) {
                        GoogleNoItemsView {
                            viewModel.createSession(context)
                        }
                    } else {
                        viewModel.loadAlbums(LocalContext.current)
                    }
                }
            }
            DataSourceState.LOADING -> LoadingView()
            DataSourceState.SHOWING_ALBUMS -> AlbumListView(dataSource, viewModel)
        }
    }
}
