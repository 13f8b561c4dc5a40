/*
 * Renders the photo-picker grid for one data source. PhotoGrid wraps the grid in pull-to-refresh,
 * shows a Google Photos banner that starts a session, and chooses a layout by source type. Wall
 * art uses a staggered grid fed by paged photos, or by the selected album's photos when there is
 * no pager. Every other source uses a square grid of the source's photos with drag-to-select, plus
 * a card asking for full media access when a local source on Android 14+ has only partial access.
 * Selection is written to the view model, directly or through the drag-select state's onSelect,
 * and is read back to draw the tick.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import androidx.paging.compose.LazyPagingItems
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getActivity
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.CustomDragSelectState
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.dragHandler
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.rememberDragSelectState
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import eu.bambooapps.material3.pullrefresh.PullRefreshIndicator
import eu.bambooapps.material3.pullrefresh.PullRefreshState
import eu.bambooapps.material3.pullrefresh.pullRefresh
import eu.bambooapps.material3.pullrefresh.rememberPullRefreshState
import androidx.compose.ui.graphics.painter.Painter

/**
 * Root composable for a photo source grid.
 *
 * Responsibilities:
 * - Pull-to-refresh.
 * - Google Photos "select more photos" banner.
 * - Dispatch to staggered or non-staggered sub-grid based on [EnumSourceType].
 */
@Composable
fun PhotoGrid(
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
    onClick: (Photo) -> Unit
) {
    val context = LocalContext.current

    // Feeds both the pull-refresh state and the indicator drawn at the end of the Box, so the two
    // show the same refreshing flag.
    val isRefreshing = remember { mutableStateOf(false) }

    // Paging items are null when the view model has no pager.
    val lazyPagingItems = viewModel.pager?.collectAsLazyPagingItems()

    // refresh() returns Unit, which is non-null, so the elvis branch runs only when
    // lazyPagingItems is null. Paged sources refresh their pager, and sources without a pager
    // reload albums instead.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing.value,
        onRefresh = {
            lazyPagingItems?.refresh() ?: viewModel.loadAlbums(context)
        }
    )

    Column(modifier = Modifier.fillMaxSize()) {
        // Only Google Photos sources get the banner, and tapping it asks the view model to create
        // a session with the current context.
        if (dataSource.sourceType == EnumSourceType.GOOGLE_PHOTOS) {
            GoogleSelectMorePhotosView {
                viewModel.createSession(context)
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // WALL_ART gets the staggered layout and every other source type gets the square grid.
            if (shouldUseStaggeredGrid(dataSource)) {
                StaggeredGridSelector(dataSource, viewModel, lazyPagingItems, pullRefreshState)
            } else {
                NonStaggeredPhotoGrid(dataSource, viewModel, pullRefreshState, onClick)
            }

            // Declared after the grid so the Box draws it on top, centred at the top edge.
            PullRefreshIndicator(isRefreshing.value, pullRefreshState, Modifier.align(Alignment.TopCenter))
        }
    }
}

@Composable
private fun NonStaggeredPhotoGrid(
    dataSource: PhotoDataSource,
    photoSourceViewModel: PhotoDataSourceViewModel,
    pullRefreshState: PullRefreshState,
    onClick: (Photo) -> Unit
) {
    val placeholder = painterResource(R.drawable.img_placeholder)
    val tinyPadding: Dp = dimensionResource(R.dimen.tiny_margin)
    val context = LocalContext.current

    // Selection changes made through drag or tap reach the view model via this onSelect callback.
    val dragSelectState = rememberDragSelectState(
        viewModel = photoSourceViewModel,
        onSelect = { photo, isSelected -> photoSourceViewModel.onPhotoSelected(photo, isSelected) }
    )
    // Runs on every composition of this grid, before the grid is built.
    dragSelectState.enableSelectionMode()

    // Lazy grid keys must be unique, so photos sharing an id are collapsed and the first one is
    // kept. For example, ids [a, b, a] become [a, b]. A null photo list gives an empty grid.
    val items = dataSource.photos?.distinctBy { it.id } ?: emptyList()

    // Both branches apply pull-to-refresh and fill the space. Only multi-selection adds the drag
    // handler, so in single-selection mode photos can be picked by tap only.
    val modifier = if (photoSourceViewModel.isSingleSelection()) {
        Modifier.pullRefresh(pullRefreshState).fillMaxSize()
    } else {
        Modifier.pullRefresh(pullRefreshState).fillMaxSize()
            .dragHandler(items, dragSelectState, true, enableHaptics = true)
    }

    // This function is reached only for non-WALL_ART sources, so getSpanCount yields 4 columns
    // here. The grid state is shared with the drag-select state.
    LazyVerticalGrid(
        columns = GridCells.Fixed(getSpanCount(dataSource)),
        modifier = modifier,
        state = dragSelectState.gridState,
        verticalArrangement = Arrangement.spacedBy(tinyPadding),
        horizontalArrangement = Arrangement.spacedBy(tinyPadding)
    ) {
        // Show an inline permission hint when the user only granted partial photo access (Android 14+).
        if (dataSource.sourceType == EnumSourceType.LOCAL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Matches the partial-access case, where the user granted only selected photos and not
            // full image access.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
            ) {
                // Spanning maxLineSpan stretches the card across all columns as the first row.
                item(span = { GridItemSpan(this.maxLineSpan) }) {
                    PermissionItem()
                }
            }
        }

        // The item content is built once from the deduplicated list and called for each index.
        // Keys come from the photo ids that distinctBy made unique.
        val listItem = NonStaggeredPhotoGridListItem(items, placeholder, dragSelectState, onClick, photoSourceViewModel)
        items(count = items.size, key = { index: Int -> items[index].id }) { index: Int ->
            listItem(this, index)
        }
    }
}

@Suppress("OPT_IN_USAGE")
@Composable
internal fun NonStaggeredPhotoGridItem(
    photo: Photo,
    placeHolderPainter: Painter,
    isItemSelected: Boolean,
    dragSelectState: CustomDragSelectState,
    onClick: (Photo) -> Unit
) {
    val url = photo.thumbnailUri

    // aspectRatio(1f) keeps each tile square at the column width. A tap toggles the photo in the
    // drag-select state first and then reports it through onClick.
    val mod = Modifier.aspectRatio(1f)
        .fillMaxWidth()
        .clickable {
            if (dragSelectState.isSelected(photo)) {
                dragSelectState.removeSelected(photo)
            } else {
                dragSelectState.addSelected(photo)
            }
            onClick(photo)
        }

    // The tick is drawn after the image, so it is layered over the thumbnail's top-end corner.
    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        GlideImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.aspectRatio(1f),
            contentScale = ContentScale.Crop,
            loading = placeholder(placeHolderPainter)
        )

        // Selection state comes from the caller, not from dragSelectState, so the tick follows
        // whatever isItemSelected is passed.
        if (isItemSelected) {
            Image(
                painter = painterResource(id = R.drawable.ic_tick),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).size(35.dp),
                alignment = Alignment.TopEnd
            )
        }
    }
}

@Composable
fun PermissionItem() {
    val cardBackgroundColor = colorResource(id = R.color.colorAccent)
    // Same RGB as the accent colour at 20% opacity, so the card is a light tint of the accent.
    val transparentColor = Color(cardBackgroundColor.red, cardBackgroundColor.green, cardBackgroundColor.blue, 0.2f)
    val smallPadding = dimensionResource(R.dimen.small_padding)
    val doublePadding = dimensionResource(R.dimen.double_padding)
    val context = LocalContext.current

    val cardModifier = Modifier.fillMaxWidth().padding(doublePadding)
    val colors = CardDefaults.cardColors(containerColor = transparentColor)

    Card(
        onClick = {
            // Ask for full photo access on Android 14+ when the banner is tapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // If no activity can be found from the context, nothing is requested. Both media
                // permissions are asked for together, with request code 0.
                context.getActivity()?.let { activity ->
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
                        0
                    )
                }
            }
        },
        modifier = cardModifier,
        colors = colors
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(doublePadding),
        ) {
            Text(
                text = stringResource(R.string.missing_some_photos),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = smallPadding).fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium
            )
            // The second line uses the full accent colour, so it stands out against the tinted
            // card.
            Text(
                text = stringResource(R.string.allow_access_to_more_photos),
                fontWeight = FontWeight.Bold,
                color = cardBackgroundColor,
                modifier = Modifier.align(Alignment.CenterHorizontally).fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun StaggeredGridSelector(
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
    lazyPagingItems: LazyPagingItems<Photo>?,
    refreshState: PullRefreshState
) {
    // Without paging items, fall back to the photos of the selected album.
    lazyPagingItems?.apply {
        // apply returns the non-null receiver, so the run branch is reached only when there are no
        // paging items.
        PagerStateHandler(dataSource, viewModel, this, refreshState)
    } ?: run {
        // The safe cast gives null when no album is selected or it is not a PhotoAlbum, and the
        // grid is then empty.
        val album = dataSource.selectedAlbum as? PhotoAlbum
        StaggeredPhotoGrid(dataSource, viewModel, album?.internalPhotos ?: emptyList(), null, refreshState)
    }
}

/** Handles the three Paging load states and delegates to [StaggeredPhotoGrid] for the success path. */
@Composable
private fun PagerStateHandler(
    dataSource: PhotoDataSource,
    photoSourceViewModel: PhotoDataSourceViewModel,
    lazyPagingItems: LazyPagingItems<Photo>,
    pullRefreshState: PullRefreshState
) {
    // Only the refresh load state is checked. Loading shows a spinner view, an error shows a retry
    // view, and NotLoading shows the grid. Append errors do not replace the grid.
    lazyPagingItems.loadState.refresh.let {
        when (it) {
            LoadState.Loading -> LoadingView()
            is LoadState.Error -> RetryView(photoSourceViewModel)
            else -> StaggeredPhotoGrid(dataSource, photoSourceViewModel, null, lazyPagingItems, pullRefreshState)
        }
    }
}

@Composable
fun StaggeredPhotoGrid(
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
    items: List<Photo>? = null,
    lazyPagingItems: LazyPagingItems<Photo>? = null,
    refreshState: PullRefreshState
) {
    val placeholder = painterResource(R.drawable.img_placeholder)
    val tinyPadding: Dp = dimensionResource(R.dimen.tiny_margin)

    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(getSpanCount(dataSource)),
        modifier = Modifier.fillMaxSize().pullRefresh(refreshState),
        reverseLayout = false,
        verticalItemSpacing = tinyPadding,
        horizontalArrangement = Arrangement.spacedBy(tinyPadding)
    ) {
        // Paged items take precedence. The list is used only when lazyPagingItems is null, and if
        // both are null the grid has no items.
        lazyPagingItems?.let { pagingItems ->
            items(
                count = pagingItems.itemCount,
                key = lazyPagingItems.itemKey { it.id }
            ) { index ->
                StaggeredPhotoGridPagingItem(pagingItems, placeholder, viewModel)(this, index)
            }
        } ?: run {
            // Keys use photo ids. Unlike the square grid, this list is not deduplicated, so
            // duplicate ids here would give duplicate keys.
            items?.also {
                items(
                    count = it.size,
                    key = { index ->
                        it[index].id
                    }
                ) { index ->
                    StaggeredPhotoGridListItem(it, placeholder, viewModel)(this, index)
                }
            }
        }
    }
}

@Suppress("OPT_IN_USAGE")
@Composable
internal fun StaggeredPhotoGridItem(
    photo: Photo?,
    placeHolderPainter: Painter,
    photoSourceViewModel: PhotoDataSourceViewModel,
    onClick: (Photo) -> Unit
) {
    // derivedStateOf tests membership of photo in the view model's selectedPhotos, so the tick
    // shows only when the photo is in that collection.
    val isSelected = remember { derivedStateOf { photo in photoSourceViewModel.selectedPhotos } }
    val selected = isSelected.value
    val url = photo?.thumbnailUri

    val mod = Modifier.fillMaxWidth()
        .clickable {
            // A null photo, such as a paged slot not yet loaded, ignores taps. Otherwise the view
            // model toggles selection before onClick is called.
            photo?.also {
                photoSourceViewModel.onPhotoSelected(photo)
                onClick(photo)
            }
        }

    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        // Width divided by height sets the tile shape. A 4000×3000 photo gives 1.333, so the tile
        // is three quarters as tall as it is wide. A null photo gets a square tile.
        val aspectRatio = if (photo != null) photo.width.toFloat() / photo.height.toFloat() else 1f

        GlideImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.aspectRatio(aspectRatio),
            contentScale = ContentScale.Crop,
            loading = placeholder(placeHolderPainter)
        )

        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.ic_tick),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).size(35.dp),
                alignment = Alignment.TopEnd
            )
        }
    }
}

/**
 * Only wall art uses the staggered layout, which lets tiles follow each photo's own proportions.
 */
private fun shouldUseStaggeredGrid(dataSource: PhotoDataSource) = dataSource.sourceType == EnumSourceType.WALL_ART

/**
 * Wall art gets 3 columns and every other source gets 4.
 */
private fun getSpanCount(dataSource: PhotoDataSource) =
    if(dataSource.sourceType == EnumSourceType.WALL_ART) 3 else 4
