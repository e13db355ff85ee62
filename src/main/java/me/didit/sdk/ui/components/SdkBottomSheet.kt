/*
 * Themed ModalBottomSheet that always opens fully expanded with rounded top corners and a black
 * scrim whose opacity the caller sets. Its height comes from two optional fractions, applied to
 * the column that holds the content.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Modal bottom sheet in the SDK theme, fully expanded; [heightFraction] fixes its height as a
 * share of the screen, [maxHeightFraction] caps it, otherwise it wraps its content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SdkBottomSheet(
    onDismiss: () -> Unit,
    containerColor: Color = ThemeManager.background,
    heightFraction: Float? = null,
    maxHeightFraction: Float? = null,
    scrimAlpha: Float = 0.32f,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded removes the half-open state, so the sheet goes straight to full
    // content height. The scrim is black at scrimAlpha, 0.32 by default.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = DiditDimensions.radiusExtraLarge, topEnd = DiditDimensions.radiusExtraLarge),
        containerColor = containerColor,
        scrimColor = Color.Black.copy(alpha = scrimAlpha),
    ) {
        // The cap is a share of the screen height in dp. For example, 0.8 on an 820dp screen gives
        // 656dp. With no fraction, Dp.Unspecified leaves heightIn without a maximum.
        val maxHeight = maxHeightFraction?.let { LocalConfiguration.current.screenHeightDp.dp * it } ?: Dp.Unspecified
        // fillMaxHeight(fraction) fills that share of the height the sheet allows, and heightIn
        // then caps it. When both fractions are null the column wraps its content.
        Column(
            modifier = (heightFraction?.let { Modifier.fillMaxHeight(it) } ?: Modifier)
                .heightIn(max = maxHeight)
                .fillMaxWidth(),
            content = content,
        )
    }
}
