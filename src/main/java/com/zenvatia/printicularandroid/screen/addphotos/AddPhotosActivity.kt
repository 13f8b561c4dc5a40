/*
 * A coroutine on the lifecycle scope watches the view model's selected photos as a snapshot flow
 * and remembers the last list it saw. It calls onPickChanged once for each photo that entered or
 * left the selection. onPickChanged asks the view model which way the photo moved, then adds or
 * removes an OrderItem of the shared order, matching items by photo id.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zenvatia.photokit.PhotoKit
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.screen.DynamicLinkActivity
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import kotlinx.coroutines.launch

/**
 * The photo-first screen, where the user starts by adding photos (revertToFirstScreen opens it).
 * It hosts the photo picker: each photo picked becomes an OrderItem of the order, and picking it
 * off again removes that item.
 */
class AddPhotosActivity : DynamicLinkActivity(), AlwaysReadyActivity {

    private lateinit var photoDataSourceViewModel: PhotoDataSourceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing below runs when the app is not ready, so the view model is never set up and no
        // items change.
        if (!mIsAppReady) {
            return
        }
        setContentView(R.layout.activity_add_photos)
        photoDataSourceViewModel = ViewModelProvider(this)[PhotoDataSourceViewModel::class.java]
        photoDataSourceViewModel.initialize(this, sdk, true)
        photoDataSourceViewModel.setTracker(mTracker)
        PhotoPickerLauncher().setPhotoPickerContent(photoDataSourceViewModel, findViewById<ComposeView>(R.id.view_photo_picker)) {}
        // The items follow the picker's selection however it changes (tap, drag, wall art).
        lifecycleScope.launch {
            var picked = emptyList<Photo>()
            snapshotFlow { photoDataSourceViewModel.selectedPhotos.toList() }.collect { now ->
                ((picked - now.toSet()) + (now - picked.toSet())).forEach { onPickChanged(it) }
                picked = now
            }
        }
    }

    private fun onPickChanged(photo: Photo) {
        val orderItems = sPrinticularOrder.orderItems
        if (!photoDataSourceViewModel.isSelected(photo)) {
            // Removes every item of that photo; items without an original photo never match.
            orderItems.removeAll { it.originalPhoto?.id == photo.id }
        } else if (orderItems.none { it.originalPhoto?.id == photo.id }) {
            orderItems.add(OrderItem(photo))
        }
    }

    /** Facebook's log-in answers through PhotoKit's callback manager. */
    @Deprecated("Facebook's log-in still answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        PhotoKit.shared().callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun getAnalyticsName(): String = "AddPhotos"
}
