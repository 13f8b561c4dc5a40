/*
 * Renders the prompt for a photo data source that is not yet usable, picking a layout from the
 * source's type and wiring its button to the view model. DataSourceLogInView sends LOCAL sources
 * to a title and an enable button, and every other type to the remote layout. In the remote
 * layout, GOOGLE_PHOTOS hands off to GoogleNoItemsView, and the rest get an icon, a title, a
 * message and a log-in button. Each branch reads the Android context during composition and
 * captures it in the click lambda it passes to the view model. SourceTitleText and LoginButton are
 * shared so titles and buttons look alike in every branch.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.ui.fontstyles.TextStyles
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

@Composable
fun DataSourceLogInView(
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
) {
    // Only LOCAL is tested here. Any other type, GOOGLE_PHOTOS included, falls through to the
    // remote layout, which makes its own split.
    if (dataSource.sourceType == EnumSourceType.LOCAL) {
        LocalDataSourceLogInView(dataSource, viewModel)
    } else {
        RemoteDataSourceView(dataSource, viewModel)
    }
}

@Composable
private fun LocalDataSourceLogInView(dataSource: PhotoDataSource, viewModel: PhotoDataSourceViewModel) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(alignment = Alignment.CenterVertically),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val title = stringResource(id = R.string.local_photo_access_title)
            // Passing false picks the theme's body style rather than the source-title style.
            SourceTitleText(title, false)
            val btnTitle = stringResource(id = R.string.btn_enable)
            // LocalContext.current can only be read during composition, so it is taken here and
            // captured by the click lambda, which runs later outside composition.
            val context = LocalContext.current

            LoginButton(btnTitle, onClick = { viewModel.login(context) })
        }
    }
}

@Composable
private fun RemoteDataSourceView(dataSource: PhotoDataSource, viewModel: PhotoDataSourceViewModel) {
    val unselectedColor = colorResource(R.color.colorUnselected)
    val icon = painterResource(id = dataSource.sourceType.icRes)
    val iconMaxSize = dimensionResource(R.dimen.source_type_icon_max_size)
    val sourceName = stringResource(id = dataSource.sourceType.nameRes)
    val padding = dimensionResource(R.dimen.double_padding)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .align(alignment = Alignment.CenterVertically),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Read once here so both branches below can capture it in their click lambdas.
            val context = LocalContext.current
            // Google Photos gets neither the icon nor the log-in button. Its click calls
            // viewModel.createSession instead of login.
            if (dataSource.sourceType == EnumSourceType.GOOGLE_PHOTOS) {
                GoogleNoItemsView(onClick = { viewModel.createSession(context) })
            } else {
                // The icon is a square iconMaxSize wide and high, tinted with the unselected
                // color. It is centered even though the column aligns children to Start. A null
                // content description gives it no label for accessibility services.
                Icon(
                    icon, null,
                    modifier = Modifier
                        .width(iconMaxSize)
                        .height(iconMaxSize)
                        .align(Alignment.CenterHorizontally),
                    tint = unselectedColor
                )
                // The source's display name fills the format argument of both the title and the
                // message strings, so each source gets the same wording with its own name.
                val title = stringResource(id = R.string.login_message_title, sourceName)
                SourceTitleText(title, useSourceStyle = true)
                val message = stringResource(id = R.string.login_msg, sourceName)
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
                val btnTitle = stringResource(id = R.string.button_log_in)
                LoginButton(btnTitle, onClick = { viewModel.login(context) })
            }
        }
    }
}

@Composable
fun SourceTitleText(text: String, useSourceStyle: Boolean = true) {
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    val doublePadding = dimensionResource(R.dimen.double_padding)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The source-title style or the theme's body style.
        val textStyle = if (useSourceStyle)
            TextStyles.sourceTitle
        else
            MaterialTheme.typography.bodyMedium

        // Modifier order matters here. The text is first limited to 75% of the column's width and
        // centered, then padded inside that box. For example, in a 400dp column the box is 300dp
        // wide, and the text itself gets 300dp minus twice the double padding.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth(fraction = 0.75F)
                .align(Alignment.CenterHorizontally)
                .padding(
                    start = doublePadding,
                    top = defaultPadding,
                    end = doublePadding,
                    bottom = defaultPadding
                ),
            textAlign = TextAlign.Center,
            style = textStyle
        )
    }
}


@Composable
private fun LoginButton(btnTitle: String, onClick: () -> Unit) {
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    val colorAccent = colorResource(R.color.colorAccent)
    val white = colorResource(R.color.material_light_white)
    val cardCorner = dimensionResource(R.dimen.card_view_corner_radius)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val colors = ButtonDefaults.buttonColors(
            containerColor = colorAccent,
            contentColor = white
        )
        // align centers the button even though the column aligns children to Start. Because
        // padding follows align on the button's modifier, it adds space outside the button's
        // colored rounded shape.
        Button(
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(defaultPadding),
            shape = RoundedCornerShape(cardCorner),
            colors = colors
        ) {
            // The label color is set to white here directly, as well as through contentColor in
            // the button colors.
            Text(text = btnTitle, color = white)
        }
    }
}
