/*
 * Lists a photo source's albums as tappable rows. Each row shows the album's cover, loaded through
 * Glide, with its name and, when known, its photo count. A tap hands the album to the view model's
 * selectAlbum, which puts the source back to showing that album's photos.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

/** The source's albums, each with its cover, name and photo count; a tap shows its photos. */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun AlbumListView(dataSource: PhotoDataSource, viewModel: PhotoDataSourceViewModel) {
    // The padding and the placeholder painter are resolved once, outside the lazy item lambda, and
    // every row shares them.
    val padding = dimensionResource(R.dimen.default_padding)
    val placeholder = painterResource(R.drawable.img_placeholder)
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // A source whose albums have not loaded yet, with albumList null, shows an empty list
        // instead of failing.
        items(dataSource.albumList ?: emptyList()) { album ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.selectAlbum(dataSource, album) }
                    .padding(padding)
            ) {
                GlideImage(
                    model = album.thumbnailUri,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    contentScale = ContentScale.Crop,
                    loading = placeholder(placeholder)
                )
                // The count is appended only when it is known. An album with 12 photos reads
                // "Holidays (12)", and one with a null count reads just "Holidays".
                val count = album.photosCount?.let { " ($it)" } ?: ""
                Text(text = album.name + count, modifier = Modifier.padding(start = padding))
            }
        }
    }
}
