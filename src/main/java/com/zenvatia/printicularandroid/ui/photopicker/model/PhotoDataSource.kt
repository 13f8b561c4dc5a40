/*
 * Holds one tab's picker state in four Compose state properties, so a composable that reads them
 * recomposes when the view model changes them.
 */
package com.zenvatia.printicularandroid.ui.photopicker.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoSource
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType

/**
 * One tab of the picker: a photo source and what has been loaded from it. The properties are
 * Compose state, so the picker follows their changes. Wall art has no photo source; its photos
 * come from the view model's pager.
 */
class PhotoDataSource(val sourceType: EnumSourceType, val photoSource: PhotoSource?) {
    /**
     * Every tab starts logged out and with nothing loaded until its state is set.
     */
    var state by mutableStateOf(DataSourceState.LOGGED_OUT)
    var albumList by mutableStateOf<List<Album>?>(null)
    var selectedAlbum by mutableStateOf<Album?>(null)
    var photos by mutableStateOf<List<Photo>?>(null)
}
