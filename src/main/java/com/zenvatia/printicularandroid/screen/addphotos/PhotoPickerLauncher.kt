/*
 * Fills a ComposeView with a photo picker driven by the given view model, and passes each chosen
 * photo to the callback.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.platform.ComposeView
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.view.PhotoPicker
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

class PhotoPickerLauncher {

    fun setPhotoPickerContent(photoDataSourceViewModel: PhotoDataSourceViewModel, photoPickerView: ComposeView, onClick: (Photo) -> Unit) {
        // Drops any earlier composition before new content is set, so the same view can be filled
        // again.
        photoPickerView.disposeComposition()
        photoPickerView.setContent {
            Column { PhotoPicker(photoDataSourceViewModel) { onClick(it) } }
        }
    }
}
