/*
 * Draws a vertical pill-shaped progress indicator on a Canvas. It first paints a translucent
 * full-size track, then, for progress above zero, a gradient bar that fills from the top downward
 * by the clamped fraction. Colors are read from ThemeManager on each composition, and the size
 * defaults come from DiditDimensions.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun VerticalProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.progressBarHeight,
    width: Dp = DiditDimensions.progressBarWidth
) {
    // The track uses the theme's surface2 color at 30% opacity, so the fill stays visible on top
    // of it.
    val trackColor = ThemeManager.surface2.copy(alpha = 0.3f)
    val progressColor = ThemeManager.button1
    val progressColorEnd = ThemeManager.button1.copy(alpha = 0.8f)

    Canvas(
        modifier = modifier
            .width(width)
            .height(height)
    ) {
        // A radius of half the width on both axes rounds the ends into semicircles. The track and
        // the fill share this radius so their outlines match.
        val cornerRadius = CornerRadius(size.width / 2, size.width / 2)
        
        // Background track
        drawRoundRect(
            color = trackColor,
            size = size,
            cornerRadius = cornerRadius
        )

        // Progress
        val clampedProgress = progress.coerceIn(0f, 1f)
        // Zero progress draws no fill at all. Negative values were already clamped to 0 above, so
        // they also draw nothing.
        if (clampedProgress > 0f) {
            // The fill grows downward from the top edge. On a 200 px tall canvas, progress 0.25
            // gives 50 px, and 1.7 is clamped to 1, filling all 200 px. The gradient ends at
            // filledHeight, so the whole color range spans only the filled part.
            val filledHeight = size.height * clampedProgress
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(progressColor, progressColorEnd),
                    startY = 0f,
                    endY = filledHeight
                ),
                topLeft = Offset(0f, 0f),
                size = androidx.compose.ui.geometry.Size(size.width, filledHeight),
                cornerRadius = cornerRadius
            )
        }
    }
}
