/*
 * Supplies the capture button's viewfinder icon, drawn black at 31 dp.
 */
package me.didit.sdk.features.face.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R

/**
 * As a top-level val, one lambda instance is shared by every caller instead of being created per
 * composition.
 */
internal val captureIconContent: @Composable () -> Unit = {
    // Capture button icon — viewfinder glyph
    Icon(
        painter = painterResource(id = R.drawable.ic_viewfinder),
        contentDescription = "Capture",
        modifier = Modifier.size(31.dp),
        tint = Color.Black
    )
}
