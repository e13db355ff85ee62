/*
 * ResultIcon draws an animated result mark on a Canvas: a stroked ring plus a centre glyph, both
 * in the variant's theme color. Two launched coroutines drive separate Animatables independently.
 * Every redraw reads their current values to set the arc sweep and the glyph's scale and alpha.
 * All geometry is authored in 64-unit coordinates and multiplied into pixels through one scale
 * factor, which glyphPivot and glyphPath also receive.
 */
package me.didit.sdk.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.ui.theme.DiditColors

/**
 * Animated result glyph: a ring drawing in around the symbol, then the per-variant glyph
 * popping in. 64-unit viewBox ring at inset 5.3359, stroke width 4; the ring arc grows 0 -> 360 as
 * `ringProgress` animates 0 -> 1 (600ms, ease-out cubic-bezier(0, 0, 0.58, 1)) after mount; the glyph
 * scale-fades (0.3 -> 1.0, opacity 0 -> 1) over 450ms starting 550ms in, cubic-bezier(0.16, 1, 0.3, 1).
 */
// ResultIcon geometry (64-unit viewBox).
private const val VIEW_BOX = 64f
/**
 * Per-side inset of the ring's bounding box; for a 72 px canvas, scale is 1.125, so this is about
 * 6.0 px.
 */
private const val RING_INSET = 5.3359f
private const val STROKE_WIDTH = 4f
/**
 * The ring animation is still running when this delay ends, so the glyph pop overlaps the last 50
 * ms of it.
 */
private const val GLYPH_POP_DELAY_MS = 550L

private val ringDrawEasing = CubicBezierEasing(0f, 0f, 0.58f, 1f)
val glyphPopEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

@Composable
fun ResultIcon(
    variant: ResultIconVariant,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    val color =
        when (variant) {
            ResultIconVariant.SUCCESS -> DiditColors.success
            ResultIconVariant.REVIEW -> DiditColors.warning
            ResultIconVariant.ERROR -> DiditColors.error
        }
    // remember keeps each Animatable across recompositions, so redraws do not restart the
    // animation; a later change of variant only recolors and reshapes the glyph without replaying
    // it.
    val ringProgress = remember { Animatable(0f) }
    val glyphProgress = remember { Animatable(0f) }

    // Both effects are keyed on Unit, so each starts once when ResultIcon enters composition, and
    // they run concurrently.
    LaunchedEffect(Unit) {
        ringProgress.animateTo(1f, tween(durationMillis = 600, easing = ringDrawEasing))
    }
    LaunchedEffect(Unit) {
        delay(GLYPH_POP_DELAY_MS)
        glyphProgress.animateTo(1f, tween(durationMillis = 450, easing = glyphPopEasing))
    }

    Canvas(modifier.size(size)) {
        // Every length is scaled by width only, while the arc's height comes from the canvas
        // height, so a non-square size stretches the ring into an ellipse but not the glyph.
        val scale = this.size.width / VIEW_BOX
        val strokeWidth = STROKE_WIDTH * scale
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Full ring drawn from the top (-90°); the review arc sweeps clockwise (positive),
        // SUCCESS/ERROR counter-clockwise (negative).
        val visibleSweep = ringProgress.value * 360f
        // At progress 0.5, REVIEW sweeps +180° and the other variants sweep -180°.
        val sweep = if (variant == ResultIconVariant.REVIEW) visibleSweep else -visibleSweep
        val inset = RING_INSET * scale
        // For a 72 px canvas this is about 12.0 px, leaving a 60 px arc box.
        val insetTotal = 2 * RING_INSET * scale
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(this.size.width - insetTotal, this.size.height - insetTotal),
            style = stroke,
        )

        // Pop the glyph in after the ring, scaling from the per-variant pivot so it grows in place.
        val glyphAlpha = glyphProgress.value.coerceIn(0f, 1f)
        // Skipping the draw while progress is 0 hides the glyph until the delayed effect starts
        // animating.
        if (glyphAlpha > 0f) {
            // Maps progress linearly onto 0.3..1.0; for example, progress 0.5 gives scale 0.65.
            val glyphScale = glyphProgress.value * 0.7f + 0.3f
            val pivotPx = glyphPivot(variant) * scale
            scale(scaleX = glyphScale, scaleY = glyphScale, pivot = pivotPx) {
                drawPath(glyphPath(variant, scale), color = color.copy(alpha = glyphAlpha), style = stroke)
            }
        }
    }
}

/**
 * Pivots are in view-box units and are multiplied by scale at the call site; the SUCCESS pivot
 * shares its y with the check's starting point.
 */
private fun glyphPivot(variant: ResultIconVariant): Offset =
    when (variant) {
        ResultIconVariant.SUCCESS -> Offset(32f, 32.0161f)
        ResultIconVariant.REVIEW -> Offset(36.456f, 30.2535f)
        ResultIconVariant.ERROR -> Offset(32.0009f, 32.0047f)
    }

/** The center glyph path scaled into px (view-box -> px via `scale`). */
private fun glyphPath(
    variant: ResultIconVariant,
    scale: Float,
): Path =
    Path().apply {
        // These helpers convert view-box units to pixels with the same factor as the stroke, so
        // line thickness and glyph stay proportional.
        fun px(x: Float) = x * scale
        fun py(y: Float) = y * scale
        when (variant) {
            ResultIconVariant.SUCCESS -> {
                // An open three-point polyline forming a check mark.
                moveTo(px(21f), py(32.0161f))
                lineTo(px(28.3247f), py(39.3408f))
                lineTo(px(43f), py(24.6914f))
            }
            ResultIconVariant.REVIEW -> {
                // A lower diagonal leg runs into a curve, then a vertical line up to y 20.0276.
                moveTo(px(41.8956f), py(40.4794f))
                lineTo(px(33.6295f), py(35.5464f))
                cubicTo(px(32.1896f), py(34.6932f), px(31.0164f), py(32.64f), px(31.0164f), py(30.9601f))
                lineTo(px(31.0164f), py(20.0276f))
            }
            ResultIconVariant.ERROR -> {
                // Two separate subpaths started by moveTo make crossing diagonals, so the lines
                // are not joined.
                moveTo(px(24.9299f), py(24.9336f))
                lineTo(px(39.0721f), py(39.0757f))
                moveTo(px(24.9297f), py(39.0757f))
                lineTo(px(39.0718f), py(24.9336f))
            }
        }
    }
