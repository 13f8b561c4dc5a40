/*
 * Full-page views the picker shows in place of a photo grid: a spinner while loading, a retry
 * screen after a failure, an empty-device screen that moves to the next source, and the Google
 * Photos prompts. All but the spinner and the select-more row share MessageView, a centred message
 * above one button. Each button calls back into the view model, the pager or the caller's onClick.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A spinner while a source loads. */
@Composable
fun LoadingView() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = colorResource(R.color.colorAccent))
    }
}

/** Loading failed: a message and a button that loads the selected source's albums again. */
@Composable
fun RetryView(viewModel: PhotoDataSourceViewModel) {
    // The context is read during composition because a CompositionLocal cannot be read inside the
    // click lambda, and loadAlbums needs it to query the source.
    val context = LocalContext.current
    MessageView(stringResource(R.string.photos_failed_to_load), stringResource(R.string.button_retry)) {
        viewModel.loadAlbums(context)
    }
}

/**
 * The device has no photos: a message and a button that moves on to the next source's tab.
 */
@Composable
fun NoItemsView(coroutineScope: CoroutineScope, viewModel: PhotoDataSourceViewModel, pagerState: PagerState) {
    MessageView(stringResource(R.string.no_photos_found), stringResource(R.string.button_other_source)) {
        val sources = viewModel.photoDataSources
        // The next index wraps around. With five sources and the last one selected, (4 + 1) % 5
        // gives 0, the first tab. A selected source missing from the list has indexOf -1, which
        // also gives 0.
        val next = (sources.indexOf(viewModel.selectedDataSource.value) + 1) % sources.size
        viewModel.setSelectedDataSource(sources[next])
        // scrollToPage suspends, so it is launched in the caller's scope. By then the view model's
        // selection has already changed.
        coroutineScope.launch { pagerState.scrollToPage(next) }
    }
}

/** Google Photos before any photos were picked: a button that opens the Google Photos picker. */
@Composable
fun GoogleNoItemsView(onClick: () -> Unit) {
    MessageView(stringResource(R.string.google_photos_pick_message), stringResource(R.string.button_google_photos_pick), onClick)
}

/** A row over the Google Photos grid that opens the Google Photos picker again. */
@Composable
fun GoogleSelectMorePhotosView(onClick: () -> Unit) {
    // This is accent-coloured text, not a button, so it stays a slim row. Because clickable comes
    // before padding, the padded area can be tapped too.
    Text(
        text = stringResource(R.string.google_photos_select_more),
        color = colorResource(R.color.colorAccent),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(dimensionResource(R.dimen.default_padding))
    )
}

@Composable
private fun MessageView(message: String, buttonTitle: String, onClick: () -> Unit) {
    // One double-padding value sets both the page inset and the space around the button.
    val padding = dimensionResource(R.dimen.double_padding)
    Column(
        modifier = Modifier.fillMaxSize().padding(padding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = message, textAlign = TextAlign.Center)
        Button(onClick = onClick, modifier = Modifier.padding(padding)) {
            Text(text = buttonTitle)
        }
    }
}
