/*
 * Draws one tappable country row with a flag, the country name and a radio indicator, using colors
 * from ThemeManager and spacing from DiditDimensions. Selection state comes from the caller
 * through isSelected. The row keeps no state of its own and only reports taps through onClick.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A single selectable country row in the country list.
 *
 * Layout: `[flag 32dp] → [name] → [selection radio]`.
 *
 * A selected row gets a faint black background; otherwise the background is transparent.
 */
@Composable
fun CountryRow(
    country: Country,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape is used for both clip and background, so the tint and the clickable ripple share
    // the same rounded 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters here. The caller's modifier is applied first, and padding comes after
    // clickable, so the tap area and the tint also cover the padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isSelected) Color.Black.copy(alpha = 0.03f) else Color.Transparent,
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag is looked up by the country's code and drawn at size 32dp.
        RemoteFlagView(countryCode = country.code, size = 32.dp)
        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
        // weight(1f) lets the name take all remaining width, so the radio indicator stays at the
        // far end and long names cannot push it out of the row.
        Text(
            text = country.name,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.weight(1f),
        )
        // Radio-style selection indicator.
        ThemedRadioIndicator(isSelected = isSelected)
    }
}
