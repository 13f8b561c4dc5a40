/*
 * Shows the photo picker in a full-height modal bottom sheet and decides when the pick is applied.
 * Each tap goes first to the caller's onClick. In single-selection mode a tap also hides the sheet
 * and calls onApply at once. In other modes the sheet stays open for more taps, and onApply runs
 * when the user dismisses it. The visibility flag is local state, so once it is cleared the sheet
 * stays closed until this composable leaves composition and is added again.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

@OptIn(ExperimentalMaterial3Api::class,
    ExperimentalFoundationApi::class)
@Composable
fun PhotoPickerBottomSheet(viewModel: PhotoDataSourceViewModel,
                           onClick: (Photo) -> Unit,
                           onApply: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showBottomSheet = remember { mutableStateOf(true) }
    val contentPadding = dimensionResource(R.dimen.default_padding)

    val onSheetClick = remember(onClick, viewModel, onApply) { { photo: Photo ->
        onClick(photo)

        // Only single selection applies on a tap. The dismiss handler below calls onApply only in
        // the other modes, so each mode applies through one path.
        if (viewModel.isSingleSelection()) {
            showBottomSheet.value = false
            onApply()
        }
    }}

    // Dropping ModalBottomSheet from composition is what closes it. Both dismiss and single
    // selection clear the flag; with several photos to pick, closing the sheet applies the pick.
    if (showBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = remember(viewModel, onApply) { { showBottomSheet.value = false; if (!viewModel.isSingleSelection()) onApply() } },
            modifier = Modifier
                .statusBarsPadding(),
            sheetState = sheetState,
            dragHandle = {
                Image(
                    painter = painterResource(id = R.drawable.card_view_handle),
                    contentDescription = "",
                    modifier = Modifier.padding(contentPadding)
                )
            }
        ) {
            // The picker gets onSheetClick rather than the raw onClick, so the single-selection
            // close check runs on every tap.
            PhotoPicker(
                viewModel = viewModel,
                onClick = onSheetClick
            )
        }
    }
}
