/*
 * Draws an info icon and a caption in one row, both tinted with the theme's surface1 colour. A
 * single derived flag sets both the row's arrangement and the caption's text alignment, so the two
 * always agree.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Info icon and a caption line, used for requirement and sandbox hints (proof of address, phone,
 * email). [centered] centres the note under centred content; [alignLeft] keeps it at the start.
 */
@Composable
fun InfoNote(text: String, centered: Boolean = false, alignLeft: Boolean = false) {
    // `alignLeft` overrides `centered`. Example: (true, true) gives start, (true, false) gives
    // centre, and the defaults give start.
    val center = centered && !alignLeft
    // The full width gives the arrangement room to centre the icon and caption as a pair.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(
            DiditDimensions.spacingSM,
            if (center) Alignment.CenterHorizontally else Alignment.Start,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            tint = ThemeManager.surface1,
            modifier = Modifier.size(DiditDimensions.iconSmall),
        )
        // Text alignment matters only when the caption wraps onto several lines; a single line is
        // placed by the row arrangement.
        Text(
            text = text,
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
            textAlign = if (center) TextAlign.Center else TextAlign.Start,
        )
    }
}
