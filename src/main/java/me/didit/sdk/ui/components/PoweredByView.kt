/*
 * Footer row with the localized "powered by" caption followed by the tinted logo, centred on the
 * line. Both take ThemeManager.secondary, so they change colour together with the theme.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * "Powered by" footer with the Didit mark, centred, in the secondary text colour.
 */
@Composable
fun PoweredByView(modifier: Modifier = Modifier) {
    // spacedBy with CenterHorizontally puts spacingXS between the caption and the logo and centres
    // the pair across the full width.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.common_powered_by),
            style = DiditTypography.smallCaption,
            color = ThemeManager.secondary,
        )
        // The logo's height is fixed at 12dp and FillHeight scales its width to match. The tint
        // overrides the drawable's own colours so the mark matches the caption.
        Image(
            painter = painterResource(R.drawable.didit_logo),
            contentDescription = "Didit",
            modifier = Modifier.height(12.dp),
            contentScale = ContentScale.FillHeight,
            colorFilter = ColorFilter.tint(ThemeManager.secondary),
        )
    }
}
