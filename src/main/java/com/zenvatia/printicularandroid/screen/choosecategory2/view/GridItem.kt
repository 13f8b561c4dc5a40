/*
 * Draws one category tile for a grid: a square, rounded, cropped image above a centred title,
 * inside a column that is clickable with a bounded ripple. The image is loaded from the item's
 * imageUri through Glide, with a placeholder shown while it loads; with no imageUri, the
 * category's bundled drawable is used instead. The title is the server-provided one unless the
 * device's first locale is Spanish or French, and then it is the bundled string resource. A
 * preview shows both image paths.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2.view

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.choosecategory2.model.ListItem
import java.util.Locale

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun GridItem(listItem: ListItem, onClick: () -> Unit) {
   // The same padding is used around the whole column and again around the title, so the text sits
   // inset twice relative to the tile edge.
   val padding = dimensionResource(R.dimen.default_padding)
   Column(
      modifier = Modifier
         .fillMaxWidth()
         .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = ripple(bounded = true),
            onClick = onClick
         )
         .padding(padding),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
   ) {
      // Both image branches share this modifier, so remote and bundled images get the same 1:1
      // square and rounded clip.
      val modifier = Modifier
         .aspectRatio(1F)
         .clip(
            RoundedCornerShape(dimensionResource(R.dimen.corner_radius_large))
         )

      // In the preview, the first item has an imageUri and goes to Glide. The second has no
      // imageUri and shows the PHOTO_PRINTS drawable, with its name string as content description.
      if (listItem.imageUri != null) {
         GlideImage(
            model = listItem.imageUri,
            contentDescription = listItem.description,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            loading = placeholder(R.drawable.img_placeholder)
         )
      } else {
         Image(
            painter = painterResource(listItem.categoryListItem.imageResId),
            contentDescription = stringResource(listItem.categoryListItem.nameResId),
            modifier = modifier,
            contentScale = ContentScale.Crop
         )
      }

      val context = LocalContext.current
      // The language code is compared without regard to case, and only "es" and "fr" switch to
      // resource strings. Every other language keeps the server title.
      val shouldUseTranslations =
         getCurrentLocale(context).language.let {
            it.equals("es", ignoreCase = true) || it.equals("fr", ignoreCase = true)
         }

      val title = if (shouldUseTranslations) {
         stringResource(listItem.categoryListItem.nameResId)
      } else {
         // A null server title falls back to the bundled name. The second preview item, which has
         // no title, therefore shows the PHOTO_PRINTS name resource.
         listItem.title ?: stringResource(listItem.categoryListItem.nameResId)
      }

      Text(
         text = title,
         modifier = Modifier
            .fillMaxWidth()
            .padding(padding),
         textAlign = TextAlign.Center,
         style = MaterialTheme.typography.bodyLarge,
         fontWeight = FontWeight.Medium
      )
   }
}

/**
 * Reads the first locale in the current configuration's list. The !! throws if that entry is null.
 */
private fun getCurrentLocale(context: Context): Locale =
   context.resources.configuration.locales.get(0)!!

@Preview
@Composable
private fun GridItemPreview() {
   Column(
      modifier = Modifier
         .fillMaxWidth()
         .padding(dimensionResource(R.dimen.default_padding)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
   ) {
      GridItem(
         ListItem(
            categoryServerId = "0",
            title = "Photo Prints",
            description = "Photo Prints",
            imageUri = "https://images.example/prints.png",
            categoryListItem = CategoryListItem.PHOTO_PRINTS
         ),
         onClick = { }
      )
      GridItem(
         ListItem(
            categoryServerId = "0",
            categoryListItem = CategoryListItem.PHOTO_PRINTS
         ),
         onClick = { }
      )
   }
}
