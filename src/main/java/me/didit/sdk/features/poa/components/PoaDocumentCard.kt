/*
 * Renders one proof-of-address document type as a full-width tappable row with an icon, its
 * localized name and a radio-style selection circle. The card holds no selection state of its own:
 * the caller passes isSelected and must update it from onClick, so a list of cards behaves like a
 * radio group only if the caller marks exactly one as selected. The private indicator draws a ring
 * that is dimmed when unselected and filled with a centre dot when selected.
 */
package me.didit.sdk.features.poa.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun PoaDocumentCard(
    documentType: POADocumentType,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val cardShape = RoundedCornerShape(ThemeManager.radiusButton)
    // Clipping before clickable keeps the ripple inside the rounded shape, and padding after
    // clickable makes the padded area part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(ThemeManager.surface2, cardShape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the text next to the icon already names the document.
        Icon(
            painter = painterResource(id = documentType.iconResId),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeManager.pillText
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // The weight lets the name take all leftover width, which pushes the indicator to the
        // row's end.
        Text(
            text = stringResource(id = documentType.displayNameResId),
            modifier = Modifier.weight(1f),
            color = ThemeManager.pillText,
            style = DiditTypography.body
        )

        PoaRadioIndicator(isSelected = isSelected)
    }
}

@Composable
private fun PoaRadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    val ringColor = if (isSelected) {
        ThemeManager.panel
    } else {
        ThemeManager.panel.copy(alpha = 0.4f) // hafif transparan
    }

    Box(
        modifier = modifier
            .size(22.dp)
            .border(2.dp, ringColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            // The 22dp ring minus its 2dp border leaves 18dp inside, so this 12dp dot sits with a
            // 3dp gap on each side.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(ThemeManager.panel, CircleShape)
            )
        }
    }
}
