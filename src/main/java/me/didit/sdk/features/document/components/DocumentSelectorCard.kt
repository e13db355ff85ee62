/*
 * Renders a full-width tappable row for one document type, with its icon, its localized name and a
 * radio-style circle showing whether it is selected. The caller owns the selection state: tapping
 * only invokes onClick, so the card shows as selected only once the caller passes isSelected as
 * true.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun DocumentSelectorCard(
    documentType: DocumentType,
    isSelected: Boolean,
    countryCode: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // Clip comes before clickable so the ripple stays inside the rounded shape, and padding comes
    // last so the whole padded row stays tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is marked decorative with a null description, because the text label beside it
        // carries the meaning.
        Icon(
            painter = painterResource(documentType.getIconResId()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ThemeManager.pillText
        )

        Spacer(Modifier.width(DiditDimensions.spacingMD))

        // A weight of 1f gives the label all leftover width, which pushes the radio indicator to
        // the right edge.
        Text(
            text = stringResource(documentType.getStringResId()),
            style = DiditTypography.body,
            color = ThemeManager.pillText,
            modifier = Modifier.weight(1f)
        )

        RadioIndicator(isSelected = isSelected)
    }
}

/**
 * Draws an 18 dp ring in the panel colour, dimmed to 40% alpha when unselected, with a filled dot
 * added only when selected.
 */
@Composable
private fun RadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    val panelColor = ThemeManager.panel
    Box(
        modifier = modifier
            .size(18.dp)
            .border(2.dp, if (isSelected) panelColor else panelColor.copy(alpha = 0.4f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 10 dp dot is centred in the 18 dp ring, leaving (18 - 10) / 2 = 4 dp each side, half
        // of which the 2 dp border covers.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(panelColor, CircleShape)
            )
        }
    }
}
