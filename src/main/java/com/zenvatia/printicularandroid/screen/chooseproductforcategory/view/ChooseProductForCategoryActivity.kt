/*
 * Compose building blocks for a screen that lists the products of one category: a top bar titled
 * by the category's product-list flow, a tappable row for each product, a centred loading
 * indicator and a two-button dialog. The functions keep no screen state of their own. Data arrives
 * as parameters and every user action leaves through a callback, so loading, navigation and
 * whether the dialog is shown are all decided by the caller.
 */
package com.zenvatia.printicularandroid.screen.chooseproductforcategory.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.ProductListFlow

/**
 * Draws a full-width elevated bar with three parts: a back button, a title that fills the space
 * left over, and a version label pinned to the end.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ChooseProductForCategoryScreenTopBar(
    categoryListItem: CategoryListItem?,
    onBackPressed: () -> Unit
){

    // These sizes are read from dimension resources, so they follow whatever values the current
    // configuration supplies.
    val smallElevation = dimensionResource(R.dimen.small_elevation)
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    val doublePadding = dimensionResource(R.dimen.double_padding)

    Surface(
        shadowElevation = smallElevation,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // The button only forwards to onBackPressed. Its icon has a null contentDescription,
            // so screen readers get no label for it.
            IconButton(
                onClick = onBackPressed
            ) {
                Icon(
                    imageVector        = Icons.Default.ArrowBack,
                    contentDescription = null
                )
            }

            // The title comes from comparing the category's productListFlow with each enum's flow
            // value. For example, a category whose flow equals ProductListFlow.CALENDAR.flow shows
            // the calendar-sizes title. A null category, or any other flow, gives an empty title
            // while the bar still draws.
            Text(
                text = when(categoryListItem?.productListFlow) {
                    ProductListFlow.PHOTO_BOOKS.flow -> stringResource(R.string.activity_title_photo_book_sizes)
                    ProductListFlow.CALENDAR.flow -> stringResource(R.string.activity_title_calendar_sizes)
                    else -> ""
                },
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .padding(doublePadding)
            )

            // Because the title before it uses weight(1f), this label is pushed to the trailing
            // edge and never shrinks the back button.
            Text(
                text = stringResource(R.string.toolbar_version_name),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Light,
                modifier = Modifier.padding(end = defaultPadding)
            )
        }
    }
}

/**
 * Renders one product as a row: thumbnail, details and a forward arrow. The image model is the
 * thumbnailUrl of the first product image whose mobile metadata marks it as a thumbnail. If no
 * image is marked, or the URL is null, an empty string is passed to Glide instead.
 */
@Composable
@OptIn(ExperimentalGlideComposeApi::class)
fun ProductListItem(
    product: IProduct,
    onClick: () -> Unit
){
    val smallPadding                = dimensionResource(R.dimen.small_padding)
    val defaultPadding              = dimensionResource(R.dimen.default_padding)
    val cornerRadiusLarge           = dimensionResource(R.dimen.corner_radius_large)

    // Padding comes before clickable in the modifier chain, so the tap target and the bounded
    // ripple cover the padded content but not the outer margin. The interaction source is
    // remembered so the same instance is kept across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(defaultPadding)
            .clickable(
                indication = ripple(bounded = true),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.Top
    ) {

        /********
         * Image
         */
        GlideImage(
            model = product.productImages?.find { prodImage ->
                prodImage.productImageMetaData?.mobileMetaData?.isThumbnail == true
            }?.let { prodImage ->
                prodImage.thumbnailUrl
            } ?: "",
            contentDescription = product.shortDescription ?: "",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth(fraction = 0.35f)
                .align(Alignment.CenterVertically)
                .aspectRatio(1f)
                .clip(
                    shape = RoundedCornerShape(
                        size = cornerRadiusLarge
                    )
                ),
            loading = placeholder(R.drawable.img_placeholder)
        )

        // The image takes 35% of the row's width and the arrow its natural size, and weight(1f)
        // gives this column everything in between. Long names therefore wrap rather than push the
        // arrow off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically)
                .padding(defaultPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            /******************
             * Best Seller flag
             */
            if(
                product.productMetaData?.mobileMetaData?.isBestSeller == true
            ){
                // The flag shows only when isBestSeller is exactly true. A null productMetaData,
                // mobileMetaData or flag hides it, as false does.
                Text(
                    text       = stringResource(R.string.best_seller),
                    color      = Color.Red,
                    textAlign  = TextAlign.Start,
                    style      = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Normal
                )
            }

            /**
             * Product name
             */
            Text(
                text  = product.shortDescription ?: "",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                textAlign  = TextAlign.Start,
                modifier = Modifier.padding(
                    top    = smallPadding,
                    bottom = smallPadding
                )
            )

            /*******************************
             * Minimum and Maximum photo text
             */
            Text(
                text = if(product.minimumImages == product.maximumImages){
                    // When the minimum and maximum image counts match, one count is shown. For
                    // example, 20 and 20 fill select_photos with 20, while 20 and 100 use
                    // photos_min_max_count with both numbers. String.format uses the device's
                    // default locale for the numbers.
                    String.format(stringResource(R.string.select_photos), product.minimumImages)
                } else {
                    String.format(
                        stringResource(R.string.photos_min_max_count),
                        product.minimumImages,
                        product.maximumImages
                    )
                },
                style      = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Normal,
                textAlign  = TextAlign.Start
            )
        }

        /****************************************
         * Forward navigation icon
         */
        Icon(
            imageVector        = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            tint               = colorResource(R.color.colorSystemGray),
            modifier           = Modifier.align(Alignment.CenterVertically)
        )
    }
}

/**
 * Shows a spinner above a loading message, both centred horizontally. The Box fills the screen and
 * its TopStart default is overridden by the column's align(Center), so the pair sits in the middle
 * of the available space.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun LoadingView(){

    val defaultPadding = dimensionResource(R.dimen.default_padding)


    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            CircularProgressIndicator(
                color = colorResource(R.color.colorAccent),
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Text(
                text       = stringResource(R.string.product_category_loading_message),
                style      = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Normal,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = defaultPadding)
            )
        }
    }
}

/**
 * Stateless confirmation dialog. The caller decides when to compose it, and hides it by reacting
 * to onDismiss.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun PopupDialog(
    title              : String,
    text               : String,
    confirmButtonText  : String,
    dismissButtonText  : String,
    onDismiss          : () -> Unit,
    onContinue         : () -> Unit
){

    val defaultPadding = dimensionResource(R.dimen.default_padding)

    // A dismiss request, such as tapping outside or pressing back, calls only onDismiss, so
    // onContinue runs only through the confirm text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {
            Text(
                text = confirmButtonText,
                color = colorResource(R.color.colorAccent),
                modifier = Modifier
                    .clickable(
                        onClick = remember(
                            onContinue,
                            onDismiss
                        ){
                            {
                                // Confirm runs onContinue first and then onDismiss, so the
                                // caller's continuation starts before the dialog is told to close.
                                // The lambda is remembered with both callbacks as keys, so it is
                                // rebuilt only when either one changes.
                                onContinue()
                                onDismiss()
                            }
                        }
                    )
                    .padding(defaultPadding)
            )
        },
        dismissButton = {
            Text(
                text = dismissButtonText,
                color = colorResource(R.color.colorAccent),
                modifier = Modifier
                    .clickable(
                        onClick = remember(onDismiss){ { onDismiss() } }
                    )
                    .padding(defaultPadding)
            )
        },
        title = {
            Text(
                text  = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Medium
            )
        },
        text  = {
            Text(
                text = text
            )
        },
        shape = RectangleShape
    )
}
