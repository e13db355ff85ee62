/*
 * Draws a camera zoom selector as a translucent capsule with a sliding white thumb, and a separate
 * faded, blurred snapshot overlay. CameraZoomControl first resolves the active index through
 * selectableActiveZoomIndex and composes nothing when that is -1. Otherwise it sizes the pill from
 * the level count, springs the thumb to thumbOffsetX, and lays out one ZoomLevelButton per level
 * in a row whose spacing matches that offset math. Taps only report through onZoomLevelChange, so
 * the thumb moves only once the caller passes back a new activeZoomLevel. ZoomSnapshotOverlay
 * fades its bitmap in or out from ZoomSnapshot.isVisible alone.
 */
package me.didit.sdk.features.document.camera

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.core.os.ConfigurationCompat
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import java.text.NumberFormat
import java.util.Locale

private val zoomButtonDiameter = 28.dp
private val zoomButtonSpacing = 4.dp
private val thumbDiameter = 40.dp
private val pillHorizontalPadding = 4.dp
private val pillVerticalPadding = 2.dp
/**
 * The pill is 28 + 2 * 2 = 32 dp tall, while the 40 dp thumb overhangs it by 4 dp above and below.
 */
private val pillHeight = zoomButtonDiameter + 2 * pillVerticalPadding
private val thumbColor = Color(0xFFFEFEFE)
private val activeLabelColor = Color(0xFF1A1A1A)
/**
 * A damping ratio below 1 lets the thumb overshoot slightly before settling on its new level.
 */
private val thumbSpring = spring<Dp>(
    dampingRatio = 0.85f,
    stiffness = 500f,
)
/**
 * Control points (0, 0) and (0.2, 1) give an ease-out curve: the fade moves fast at first and
 * slows at the end.
 */
private val snapshotFadeEasing = CubicBezierEasing(0f, 0f, 0.2f, 1f)
private val thumbShadowColor = Color.Black.copy(alpha = 0.1f)

/**
 * Matching uses Double equality, so with levels [0.5, 1.0, 2.0] an active 2.0 gives 2 and an
 * active 3.0 gives -1. A duplicated level resolves to its first position.
 */
internal fun selectableActiveZoomIndex(
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
): Int =
    if (zoomLevels.size < 2 || activeZoomLevel == null) {
        -1
    } else {
        zoomLevels.indexOf(activeZoomLevel)
    }

/**
 * Dark capsule pill with a 40 dp thumb that slides behind the active zoom level.
 * Emits nothing when fewer than two zoom levels exist or the active level is not one of them.
 */
@Composable
fun CameraZoomControl(
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
    isEnabled: Boolean = true,
    isVisible: Boolean = true,
    onZoomLevelChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val activeIndex = selectableActiveZoomIndex(zoomLevels, activeZoomLevel)
    // An empty or single-level list, a null level or an unmatched level leaves no node in the
    // composition at all.
    if (activeIndex < 0) return

    val config = LocalConfiguration.current
    // Takes the configuration's first locale and falls back to the JVM default when the list is
    // empty.
    val locale = ConfigurationCompat.getLocales(config)[0] ?: Locale.getDefault()
    val formatter = remember(locale) {
        // At most one decimal, so 0.5 shows as "0.5" and 2.0 as "2", with the locale's decimal
        // separator.
        NumberFormat.getInstance(locale).apply { maximumFractionDigits = 1 }
    }
    val accessibilityLabel = stringResource(R.string.general_camera_zoom)

    val pillPadding = 2 * pillHorizontalPadding + zoomButtonDiameter * zoomLevels.size
    // For three levels: 2 * 4 + 28 * 3 = 92, plus two 4 dp gaps, gives 100 dp.
    val pillWidth = pillPadding + zoomButtonSpacing * (zoomLevels.size - 1)
    val alpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 300, easing = LinearEasing),
        label = "zoomPillVisibility",
    )
    // The disabled dimming is multiplied into the visibility alpha in the graphics layer below.
    val interactionAlpha = if (isEnabled) 1f else 0.5f
    val thumbOffset by animateDpAsState(
        targetValue = thumbOffsetX(activeIndex),
        animationSpec = thumbSpring,
        label = "zoomThumbOffset",
    )
    // A hidden control ignores taps even while its fade-out is still running.
    val isInteractive = isEnabled && isVisible

    Box(
        modifier = modifier.width(pillWidth).height(pillHeight),
    ) {
        // requiredSize lets this 40 dp tall stack exceed the 32 dp parent height without changing
        // the parent's layout size, so the thumb can overhang the pill.
        Box(
            modifier = Modifier
                .requiredSize(pillWidth, thumbDiameter)
                .graphicsLayer { this.alpha = alpha * interactionAlpha }
                .semantics { contentDescription = accessibilityLabel },
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(pillWidth, pillHeight)
                    .background(Color.Black.copy(alpha = 0.4f), CircleShape),
            )
            // CenterStart plus the animated x offset keeps the thumb vertically centred while it
            // slides. Both shadow layers are drawn before the white fill, so they sit beneath it.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = thumbOffset)
                    .size(thumbDiameter)
                    .drawBehind {
                        thumbShadowLayer(
                            offsetY = 4.dp.toPx(),
                            blurRadius = 6.dp.toPx(),
                            spread = (-1).dp.toPx(),
                        )
                        thumbShadowLayer(
                            offsetY = 2.dp.toPx(),
                            blurRadius = 4.dp.toPx(),
                            spread = (-2).dp.toPx(),
                        )
                    }
                    .background(thumbColor, CircleShape),
            )
            // The row is pillWidth minus the 8 dp horizontal padding, so button i's centre lines
            // up with thumbOffsetX(i) plus half the thumb.
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(zoomButtonSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                zoomLevels.forEach { level ->
                    val isActive = level == activeZoomLevel
                    ZoomLevelButton(
                        formattedLevel = formatter.format(level),
                        isActive = isActive,
                        isInteractive = isInteractive,
                        onClick = {
                            onZoomLevelChange(level)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Paints a soft circular shadow: a solid colour out to baseRadius, then a fade to transparent over
 * blurRadius. For the 40 dp thumb with offsetY 4 and spread -1, the circle is centred 4 dp lower,
 * baseRadius is 19 dp, maxRadius is 25 dp, and the middle stop sits at 0.76.
 */
private fun DrawScope.thumbShadowLayer(offsetY: Float, blurRadius: Float, spread: Float) {
    val center = Offset(this.center.x, this.center.y + offsetY)
    // The clamp keeps a large negative spread from producing a negative radius.
    val baseRadius = (size.minDimension / 2f + spread).coerceAtLeast(0f)
    val maxRadius = baseRadius + blurRadius
    val brush = Brush.radialGradient(
        colorStops = arrayOf(
            0f to thumbShadowColor,
            (baseRadius / maxRadius) to thumbShadowColor,
            1f to thumbShadowColor.copy(alpha = 0f),
        ),
        center = center,
        radius = maxRadius,
    )
    drawCircle(brush = brush, radius = maxRadius, center = center)
}

/**
 * Centres the thumb on button activeIndex. Index 0 gives 4 + 14 - 20 = -2 dp, so the thumb pokes 2
 * dp past the pill's left edge. Index 2 gives 4 + 32 * 2 + 14 - 20 = 62 dp.
 */
private fun thumbOffsetX(activeIndex: Int): Dp =
    pillHorizontalPadding +
        (zoomButtonSpacing + zoomButtonDiameter) * activeIndex +
        zoomButtonDiameter / 2f -
        thumbDiameter / 2f

@Composable
private fun ZoomLevelButton(
    formattedLevel: String,
    isActive: Boolean,
    isInteractive: Boolean,
    onClick: () -> Unit,
) {
    val view = LocalView.current
    // Dark text for the active level sitting on the white thumb; 70% white for the others on the
    // dark capsule.
    val labelColor by animateColorAsState(
        targetValue = if (isActive) activeLabelColor else thumbColor.copy(alpha = 0.7f),
        animationSpec = tween(200),
        label = "zoomLabelColor",
    )
    // Paired with a null indication, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .size(zoomButtonDiameter)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isInteractive,
            ) {
                // Tapping the level that is already active does nothing: no haptic and no
                // callback.
                if (!isActive) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick()
                }
            }
            .semantics { selected = isActive },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = buildString {
                append(formattedLevel)
                if (isActive) append("x")
            },
            color = labelColor,
            style = TextStyle(
                fontSize = if (isActive) 12.sp else 10.sp,
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/** Blurred, slightly overscanned snapshot that fades in and out with [ZoomSnapshot.isVisible]. */
@Composable
fun ZoomSnapshotOverlay(
    snapshot: ZoomSnapshot?,
    modifier: Modifier = Modifier,
) {
    // A null snapshot composes nothing, so there is no fade-out once the caller clears it.
    if (snapshot == null) return

    val alpha by animateFloatAsState(
        targetValue = if (snapshot.isVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 200,
            easing = snapshotFadeEasing,
        ),
        label = "zoomSnapshotVisibility",
    )
    // The bitmap is converted once per bitmap instance rather than on every recomposition.
    val imageBitmap = remember(snapshot.bitmap) { snapshot.bitmap.asImageBitmap() }

    Image(
        bitmap = imageBitmap,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Scaling by 1.05 about the centre pushes 2.5% of the view's width past each side
                // (10 dp on a 400 dp-wide view), which moves the blurred border partly out of
                // view.
                scaleX = SNAPSHOT_OVERSCAN_SCALE
                scaleY = SNAPSHOT_OVERSCAN_SCALE
                this.alpha = alpha
            }
            .blur(16.dp),
    )
}

/** Padding above and below the zoom pill. */
internal fun Modifier.cameraZoomPillSpacing(): Modifier =
    this.padding(top = DiditDimensions.spacingXS, bottom = DiditDimensions.spacingSM)

/**
 * Shared by both axes so the overscan keeps the image's aspect ratio.
 */
private const val SNAPSHOT_OVERSCAN_SCALE = 1.05f
