package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The selected-country pill: flag + name + (optional) dropdown chevron.
 */
@Composable
internal fun SelectedCountryView(
    country: Country?,
    showDropdownIndicator: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same shape is used for clipping and for the background, so the fill and the press ripple
    // share one rounded outline sized by the theme's button radius.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // The caller's modifier applies to this whole block, both the label and the pill, and the two
    // are separated by a spacingSM gap.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel(text = stringResource(R.string.document_country_label))

        // Modifier order matters here: clipping comes before clickable, so the ripple stays inside
        // the rounded corners. Padding comes last, so the inset is part of the tappable area. The
        // row can only be tapped when showDropdownIndicator is true; otherwise onClick never
        // fires.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(ThemeManager.surface2, shape)
                .clickable(enabled = showDropdownIndicator) { onClick() }
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null country there is no flag, only a localized prompt asking the user to
            // pick a country.
            if (country != null) {
                // The flag is looked up by the country's code and drawn at a fixed 24dp.
                RemoteFlagView(countryCode = country.code, size = 24.dp)
                Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
                // weight(1f) lets the name take all remaining width, which pushes the chevron to
                // the row's far end even though the row uses Arrangement.Start.
                Text(
                    text = country.name,
                    style = DiditTypography.body,
                    color = ThemeManager.pillText,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The placeholder uses the same weight, so the chevron stays right-aligned in both
                // branches.
                Text(
                    text = stringResource(R.string.document_select_country),
                    style = DiditTypography.body,
                    color = ThemeManager.pillText,
                    modifier = Modifier.weight(1f),
                )
            }
            // The chevron and the tap handling both depend on showDropdownIndicator, so the
            // chevron shows exactly when the pill responds to taps.
            if (showDropdownIndicator) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = "Select country",
                    tint = ThemeManager.surface1,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}
