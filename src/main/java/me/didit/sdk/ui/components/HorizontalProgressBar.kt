/*
 * Draws a thin rounded track in faded primary colour with a primary fill inside it. The fill's
 * width is the animated fraction of steps reached, so any change in currentStep or totalSteps
 * eases to the new width over 500 ms.
 */
package me.didit.sdk.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/** Rounded bar showing the animated progress through the steps. */
@Composable
fun HorizontalProgressBar(
    currentStep: Int,
    totalSteps: Int,
    modifier: Modifier = Modifier
) {
    // A non-positive total draws nothing, which also avoids dividing by zero.
    if (totalSteps <= 0) return
    val shape = RoundedCornerShape(50)
    val primary = ThemeManager.primary
    // Half a step is taken off so the fill ends mid-step: step 2 of 4 gives 0.375. Step 0 clamps
    // to 0, and steps past the end clamp to 1.
    val progress = ((currentStep.toFloat() - 0.5f) / totalSteps).coerceIn(0f, 1f)
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 500, easing = CubicBezierEasing(0.32f, 0.72f, 0.0f, 1.0f)),
        label = "progressFill"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .background(primary.copy(alpha = 0.2f), shape)
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(animatedProgress)
                .background(primary, shape)
        )
    }
}
