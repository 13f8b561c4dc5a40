/*
 * Draws a photo source's tab title and icon, each in the accent colour when the tab is selected,
 * and decides what a tap on a tab does. The tap handler works with the view model's album toggle:
 * tapping the selected tab of a source that shows an album title opens or closes the album list
 * instead of changing the pager's page.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The tab's title: the selected album's name with a drop-down mark when the source has albums to
 * choose from (showTitleText), else the source's name.
 */
@Composable
fun photoDataSourceTabText(
    photoDataSource: PhotoDataSource,
    isSelected: Boolean,
    accentColor: Color,
    unselectedColor: Color,
    showTitleText: Boolean
) {
    val sourceName = stringResource(photoDataSource.sourceType.nameRes)
    // When showTitleText is set but no album has been selected yet, the source's name takes the
    // album name's place and keeps the mark.
    val text = if (showTitleText) "${photoDataSource.selectedAlbum?.name ?: sourceName} \u25BE" else sourceName
    // A long album name is held to one line.
    Text(text = text, color = if (isSelected) accentColor else unselectedColor, maxLines = 1)
}

@Composable
fun photoDataSourceTabIcon(
    photoDataSource: PhotoDataSource,
    isSelected: Boolean,
    accentColor: Color,
    unselectedColor: Color
) {
    // The source type gives both the icon drawable and the name, which doubles as the icon's
    // content description for screen readers.
    Icon(
        painter = painterResource(photoDataSource.sourceType.icRes),
        contentDescription = stringResource(photoDataSource.sourceType.nameRes),
        tint = if (isSelected) accentColor else unselectedColor,
        modifier = Modifier.size(dimensionResource(R.dimen.source_tab_icon_size))
    )
}

/**
 * A tab was tapped. Tapping the selected tab of a source with albums to choose from shows or hides
 * its album list; any other tap shows the tab's page.
 */
suspend fun selectPhotoDataSourceTab(
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    viewModel: PhotoDataSourceViewModel,
    index: Int,
    isSelected: Boolean,
    showTitleText: Boolean,
    selectedTabIndex: Int,
    photoDataSource: PhotoDataSource
) {
    // The album toggle only flips the source's state between SHOWING_ALBUMS and LOGGED_IN, so the
    // pager stays on its current page.
    if (isSelected && showTitleText) {
        viewModel.toggleAlbumList(photoDataSource)
    } else {
        pagerState.scrollToPage(selectedTabIndex)
    }
}
