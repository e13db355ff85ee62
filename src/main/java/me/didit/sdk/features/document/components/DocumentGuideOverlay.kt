/*
 * Draws the document-capture guide: a half-transparent black layer with a rounded hole sized to an
 * ID card or passport, a border and corner marks colored by detection state, and a scan line that
 * moves while scanning. The frame is measured inside the Canvas draw pass, stored in four float
 * states and reported through onGuideFrameChange. Composition then reads those states to place
 * DocumentPreviewAnimation centered in the hole. On the first composition the states are still
 * zero, so the preview only appears after the first draw has stored the frame size.
 */
package me.didit.sdk.features.document.components

import android.graphics.RectF
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.min
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.ui.theme.DiditColors

/**
 * A closenessScore at or above this value counts as "almost there". This only changes the color
 * while the state is DetectionState.Detected.
 */
private const val ALMOST_THERE_THRESHOLD = 0.6f

/** Guide frame overlay with a dimmed cutout, corner guides and an optional scan line. */
@Composable
fun DocumentGuideOverlay(
    isPassport: Boolean,
    isBackSide: Boolean = false,
    isCameraReady: Boolean = false,
    detectionState: DetectionState = DetectionState.Ready,
    closenessScore: Float = 0f,
    isScanning: Boolean = false,
    hasProximityFeedback: Boolean = false,
    autoDetectionEnabled: Boolean = true,
    onGuideFrameChange: ((RectF) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Aspect ratios: ID card 1.586, Passport 1.42
    val aspectRatio = if (isPassport) 1.42f else 1.586f

    // Dp sizes are turned into pixels once per composition, because the Canvas draws in pixels.
    val density = LocalDensity.current
    val cornerLengthPx = with(density) { 35.dp.toPx() }
    val cornerWidthPx = with(density) { 5.dp.toPx() }
    val frameCornerRadiusPx = with(density) { 12.dp.toPx() }
    val borderWidthPx = with(density) { 4.dp.toPx() }
    val cornerInsetPx = with(density) { 4.dp.toPx() }
    val framePaddingPx = with(density) { 24.dp.toPx() }
    val maxFrameWidthPx = with(density) { 340.dp.toPx() }

    // Written from the draw pass and read during composition, so a changed frame size causes a
    // recomposition that moves the preview. Writing the same value again does not cause one.
    var frameCenterX by remember { mutableFloatStateOf(0f) }
    var frameCenterY by remember { mutableFloatStateOf(0f) }
    var frameWidth by remember { mutableFloatStateOf(0f) }
    var frameHeight by remember { mutableFloatStateOf(0f) }

    // Because frameWidth equals frameHeight * aspectRatio, the preview is 95% of the frame in both
    // width and height. Its top-left corner is set so that its center matches the frame center.
    val previewHeight = frameHeight * 0.95f
    val previewWidth = previewHeight * aspectRatio
    val previewLeftDp = with(density) { (frameCenterX - previewWidth / 2f).toDp() }
    val previewTopDp = with(density) { (frameCenterY - previewHeight / 2f).toDp() }

    val closenessPercent = closenessScore
    // hasProximityFeedback sets the warning color on its own, whatever closenessScore is.
    val isAlmostThere = closenessPercent >= ALMOST_THERE_THRESHOLD || hasProximityFeedback
    // Only Detected has two colors. The warning color shows when isAlmostThere is true, and white
    // shows otherwise.
    val guideColor = when (detectionState) {
        is DetectionState.NoDocument -> Color.White
        is DetectionState.Detected -> if (isAlmostThere) DiditColors.warning else Color.White
        is DetectionState.Aligned, is DetectionState.Scanning -> DiditColors.success
        is DetectionState.Captured -> DiditColors.success
        is DetectionState.Loading -> Color.White
        is DetectionState.Ready -> Color.White
        is DetectionState.Error -> Color.White
    }

    val infiniteTransition = rememberInfiniteTransition(label = "scanning")
    // Goes from 0 to 1 in 1500 ms, then back again, and repeats forever. The value is read inside
    // the Canvas lambda, so each animation frame triggers a redraw rather than a recomposition.
    val scanLineProgress by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "scanLine",
    )

    // Child order matters: the preview is placed after the Canvas, so it is drawn on top of the
    // dimmed layer.
    Box(modifier = modifier.fillMaxSize()) {
        // Canvas overlay with cutout and borders
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            val canvasWidth = size.width
            val canvasHeight = size.height
            // The frame keeps 24dp of padding on each side and is at most 340dp wide. Example at
            // density 1 on a 400-wide canvas: min(352, 340) = 340 wide, and 340 / 1.586 ≈ 214.4
            // high for an ID card. The frame is centered on both axes.
            val availableWidth = canvasWidth - framePaddingPx * 2
            val actualFrameWidth = min(availableWidth, maxFrameWidthPx)
            val actualFrameHeight = actualFrameWidth / aspectRatio
            val left = (canvasWidth - actualFrameWidth) / 2
            val top = (canvasHeight - actualFrameHeight) / 2
            val frameRect = Rect(left, top, left + actualFrameWidth, top + actualFrameHeight)

            frameCenterX = frameRect.center.x
            frameCenterY = frameRect.center.y
            frameWidth = actualFrameWidth
            frameHeight = actualFrameHeight
            // Called on every draw pass, so it can fire on every scan-line frame. The rectangle is
            // in canvas pixel coordinates.
            onGuideFrameChange?.invoke(
                RectF(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)
            )

            // This call relies on the Offscreen compositing strategy set above. With it,
            // BlendMode.Clear erases pixels only in this layer, so whatever lies under the overlay
            // shows through the hole.
            drawOverlayWithCutout(frameRect, frameCornerRadiusPx, Color.Black.copy(alpha = 0.5f))
            drawRoundRect(color = guideColor, topLeft = Offset(frameRect.left, frameRect.top), size = Size(frameRect.width, frameRect.height), cornerRadius = CornerRadius(frameCornerRadiusPx), style = Stroke(width = borderWidthPx))
            // The corner marks sit 4dp inside the border. They are hidden when auto detection is
            // off, but the border is still drawn.
            if (autoDetectionEnabled) drawCornerGuides(frameRect.deflate(cornerInsetPx), cornerLengthPx, cornerWidthPx, frameCornerRadiusPx, guideColor)

            // Animated scan line moving up and down inside the frame
            if (isScanning) {
                // The 10f is in pixels while the line is 6dp tall, so how far the line travels
                // inside the frame depends on density. The line's top goes from frameRect.top to
                // frameRect.bottom - 10.
                val scanLineY = frameRect.top + (frameRect.height - 10f) * scanLineProgress
                val scanLineHeight = 6.dp.toPx()
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(Color.Transparent, DiditColors.success.copy(alpha = 0.6f), DiditColors.success, DiditColors.success.copy(alpha = 0.6f), Color.Transparent),
                        startX = frameRect.left, endX = frameRect.right
                    ),
                    topLeft = Offset(frameRect.left, scanLineY), size = Size(frameRect.width, scanLineHeight)
                )
            }
        }

        // Animated document preview
        if (frameWidth > 0 && previewWidth > 0) {
            // Placed at dp offsets from the top-left of the Box. This matches the Canvas
            // coordinates because both fill the same Box.
            DocumentPreviewAnimation(
                isPassport = isPassport,
                isBackSide = isBackSide,
                isCameraReady = isCameraReady,
                previewWidthPx = previewWidth,
                previewHeightPx = previewHeight,
                modifier = Modifier.offset(x = previewLeftDp, y = previewTopDp),
            )
        }
    }
}

/**
 * The path adds the full canvas and the rounded frame. The Clear round rect drawn after it erases
 * the frame area no matter how the path's fill covers it, so the hole's corners match the border
 * radius.
 */
private fun DrawScope.drawOverlayWithCutout(frameRect: Rect, cornerRadius: Float, overlayColor: Color) {
    val path = Path().apply {
        addRect(Rect(0f, 0f, this@drawOverlayWithCutout.size.width, this@drawOverlayWithCutout.size.height))
        addRoundRect(RoundRect(rect = frameRect, cornerRadius = CornerRadius(cornerRadius)))
    }
    drawPath(path = path, color = overlayColor, blendMode = BlendMode.SrcOver)
    drawRoundRect(color = Color.Transparent, topLeft = Offset(frameRect.left, frameRect.top), size = Size(frameRect.width, frameRect.height), cornerRadius = CornerRadius(cornerRadius), blendMode = BlendMode.Clear)
}

/**
 * Draws eight lines, two at each corner: one along the horizontal edge and one along the vertical
 * edge. Each line runs from cornerRadius to cornerLength away from the corner point, which leaves
 * the rounded corner itself empty. With the values passed here, each mark is 35dp - 12dp = 23dp
 * long, plus the round caps.
 */
private fun DrawScope.drawCornerGuides(frameRect: Rect, cornerLength: Float, cornerWidth: Float, cornerRadius: Float, color: Color) {
    val r = cornerRadius
    drawLine(color = color, start = Offset(frameRect.left + r, frameRect.top), end = Offset(frameRect.left + cornerLength, frameRect.top), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    drawLine(color = color, start = Offset(frameRect.left, frameRect.top + r), end = Offset(frameRect.left, frameRect.top + cornerLength), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    // On the right and bottom edges the offsets are subtracted, so the lines run inward from those
    // edges.
    drawLine(color = color, start = Offset(frameRect.right - r, frameRect.top), end = Offset(frameRect.right - cornerLength, frameRect.top), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    drawLine(color = color, start = Offset(frameRect.right, frameRect.top + r), end = Offset(frameRect.right, frameRect.top + cornerLength), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    drawLine(color = color, start = Offset(frameRect.left + r, frameRect.bottom), end = Offset(frameRect.left + cornerLength, frameRect.bottom), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    drawLine(color = color, start = Offset(frameRect.left, frameRect.bottom - r), end = Offset(frameRect.left, frameRect.bottom - cornerLength), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    drawLine(color = color, start = Offset(frameRect.right - r, frameRect.bottom), end = Offset(frameRect.right - cornerLength, frameRect.bottom), strokeWidth = cornerWidth, cap = StrokeCap.Round)
    drawLine(color = color, start = Offset(frameRect.right, frameRect.bottom - r), end = Offset(frameRect.right, frameRect.bottom - cornerLength), strokeWidth = cornerWidth, cap = StrokeCap.Round)
}
