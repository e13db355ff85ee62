/*
 * Renders a five-slide product onboarding carousel with a footer that pages forward, finishes,
 * skips or goes to sign-in. ProductOnboarding owns the pager state. The title and artwork on each
 * page read the pager position inside graphicsLayer blocks to fade, scale and shift as the user
 * swipes, while the indicator and footer button follow the current page. ProductIllustration
 * scales a 280-unit design grid to the canvas, draws a shared backdrop, then picks one of five
 * drawing routines by page index. Those routines are built from small DrawScope helpers, and
 * flowPath moves a bright arrow along a path according to a phase between 0 and 1.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilelia.nativeapp.ui.design.LocalGlass
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Palette shared by the Compose layout and the canvas artwork; IntroGold and IntroMuted are
 * internal, so other files in the module can use them too.
 */
private val IntroCanvas = Color(0xFF0A0D10)
private val IntroSurface = Color(0xFF141B23)
internal val IntroGold = Color(0xFFE5B352)
private val IntroInk = Color(0xFFF2F4F7)
internal val IntroMuted = Color(0xFF98A2B0)
private val IntroLine = Color(0xFF637080)

/**
 * The pager index is used directly as an index into this list, and ProductIllustration maps the
 * same index to artwork, so reordering slides also needs the when in ProductIllustration
 * reordered. The '\n' forces a two-line title; the indicator description swaps it for a space.
 */
private val introSlides = listOf(
    IntroSlide("Fiat & Crypto\nDeposit & Withdraw"),
    IntroSlide("P2P Express\nMarketplace"),
    IntroSlide("Global\nForex Markets"),
    IntroSlide("Perpetual\nFutures"),
    IntroSlide("Strategic\nCrypto Options")
)

@Composable
fun ProductOnboarding(
    onContinue: () -> Unit,
    onSignIn: () -> Unit,
    onBack: () -> Unit
) {
    // Every animation below checks this flag and either snaps or drops its transform entirely.
    val reduceMotion = LocalGlass.current.reduceMotion
    val isForeground = rememberAuthForeground()
    val state = rememberPagerState(pageCount = { introSlides.size })
    val scope = rememberCoroutineScope()
    // currentPage switches to the nearer page partway through a swipe, so the indicator, button
    // label and isLast can change before the pager settles.
    val selected = state.currentPage
    // Intercepts system back while this screen is composed and hands it to onBack.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IntroCanvas)
            .drawBehind {
                // The glow sits slightly above the vertical middle with a radius of 68% of the
                // width. It is drawn before windowInsetsPadding in the chain, so it covers the
                // full screen, including the inset areas.
                val center = Offset(size.width * 0.5f, size.height * 0.48f)
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(IntroGold.copy(alpha = 0.06f), Color.Transparent),
                        center,
                        size.width * 0.68f
                    ),
                    radius = size.width * 0.68f,
                    center = center
                )
            }
            .testTag("auth-intro")
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // weight(1f) gives the pager whatever height the footer leaves, so the footer keeps its
        // natural height on short screens.
        HorizontalPager(
            state = state,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("auth-intro-pager"),
            verticalAlignment = Alignment.CenterVertically
        ) { page ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = introSlides[page].title,
                    modifier = Modifier
                        .testTag("auth-intro-title-$page")
                        .graphicsLayer {
                            // Distance in pages from the settled centre, clamped to 0..1. Example:
                            // halfway from page 1 to page 2, currentPage 1 and fraction 0.5 give
                            // page 2 a distance of |1 - 2 + 0.5| = 0.5, so alpha 0.8 and a lift of
                            // 4dp. Reading pager state inside graphicsLayer updates only the
                            // layer, not the composition.
                            val distance = abs(
                                state.currentPage - page + state.currentPageOffsetFraction
                            ).coerceIn(0f, 1f)
                            // Because of the clamp, pages one or more slots away bottom out at
                            // alpha 0.6 and an 8dp lift.
                            alpha = if (reduceMotion) 1f else 1f - distance * 0.4f
                            translationY = if (reduceMotion) {
                                0f
                            } else {
                                -8.dp.toPx() * distance
                            }
                        },
                    color = IntroInk,
                    fontSize = 28.sp,
                    lineHeight = 34.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(32.dp))
                // Only the settled page, with no scroll running and while rememberAuthForeground
                // reports true, animates its artwork. Every other page draws a fixed frame.
                ProductIllustration(
                    page = page,
                    active = isForeground.value &&
                        !state.isScrollInProgress &&
                        state.settledPage == page,
                    reduced = reduceMotion,
                    modifier = Modifier
                        .widthIn(max = 310.dp)
                        .fillMaxWidth()
                        .aspectRatio(1.12f)
                        .graphicsLayer {
                            // The offset stays signed so neighbours move toward the viewport
                            // centre. With current page 1, page 2 has offset -1 and shifts 24dp
                            // left, while page 0 has offset 1 and shifts 24dp right. Both also
                            // shrink to 0.94, fade to 0.75 and drop 14dp.
                            val offset =
                                state.currentPage - page + state.currentPageOffsetFraction
                            val distance = offset.coerceIn(-1f, 1f)
                            alpha = if (reduceMotion) 1f else 1f - 0.25f * abs(distance)
                            val scale = if (reduceMotion) 1f else 1f - abs(distance) * 0.06f
                            scaleX = scale
                            scaleY = scale
                            translationX =
                                if (reduceMotion) 0f else distance * 24.dp.toPx()
                            translationY =
                                if (reduceMotion) 0f else abs(distance) * 14.dp.toPx()
                        }
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("auth-intro-footer")
                .padding(horizontal = 24.dp)
                .padding(bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each slide gets a 44dp touch target around a 3dp bar whose width animates
                // between 12dp and 24dp.
                introSlides.forEachIndexed { index, slide ->
                    val activeDot = selected == index
                    val width by animateDpAsState(
                        targetValue = if (activeDot) 24.dp else 12.dp,
                        animationSpec = if (reduceMotion) snap() else tween(180),
                        label = "Introduction indicator"
                    )
                    // Role.Tab plus selected exposes the dots as a tab set to accessibility
                    // services. A tap jumps instantly under reduced motion and otherwise animates
                    // over 380ms.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .selectable(
                                selected = activeDot,
                                role = Role.Tab,
                                onClick = {
                                    if (reduceMotion) {
                                        scope.launch { state.scrollToPage(index) }
                                    } else {
                                        scope.launch {
                                            state.animateScrollToPage(
                                                index,
                                                animationSpec = tween(380, easing = FastOutSlowInEasing)
                                            )
                                        }
                                    }
                                }
                            )
                            .semantics(mergeDescendants = false) {
                                // For index 1 this reads "Introduction 2 of 5: P2P Express
                                // Marketplace".
                                contentDescription =
                                    "Introduction ${index + 1} of ${introSlides.size}: ${
                                        slide.title.replace('\n', ' ')
                                    }"
                            }
                            .testTag("auth-intro-page-$index"),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(width = width, height = 3.dp)
                                .background(
                                    if (activeDot) IntroGold else IntroLine.copy(alpha = 0.45f),
                                    CircleShape
                                )
                        )
                    }
                }
            }
            // With five slides lastIndex is 4, so the button finishes only when selected is 4.
            val isLast = selected == introSlides.lastIndex
            // On the last page the button calls onContinue. Otherwise it scrolls to selected + 1,
            // which cannot pass lastIndex because isLast is false there. It is disabled while any
            // scroll runs, so repeated taps cannot launch overlapping scrolls.
            Button(
                onClick = {
                    if (isLast) {
                        onContinue()
                    } else {
                        if (reduceMotion) {
                            scope.launch { state.scrollToPage(selected + 1) }
                        } else {
                            scope.launch {
                                state.animateScrollToPage(
                                    selected + 1,
                                    animationSpec = tween(380, easing = FastOutSlowInEasing)
                                )
                            }
                        }
                    }
                },
                enabled = !state.isScrollInProgress,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .testTag(if (isLast) "auth-intro-finish" else "auth-intro-continue"),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = IntroGold,
                    contentColor = IntroCanvas,
                    disabledContainerColor = IntroGold.copy(alpha = 0.85f),
                    disabledContentColor = IntroCanvas
                )
            ) {
                Text(
                    if (isLast) "Get started" else "Continue",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The 48dp minimum keeps the row the same height whether or not Skip is shown, so the
            // footer does not jump on the last page.
            Row(
                modifier = Modifier.heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Skip takes the same onContinue path as Get started on the last slide.
                if (!isLast) {
                    TextButton(
                        onClick = onContinue,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("auth-intro-finish")
                    ) { Text("Skip") }
                }
                TextButton(
                    onClick = onSignIn,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("auth-intro-login")
                ) { Text("Log in") }
            }
        }
    }
}

/**
 * Draws the artwork for one slide on a canvas. While active and motion is allowed, a looping phase
 * drives each scene's moving arrows and rotations. Otherwise the scene is frozen at phase 0.35.
 */
@Composable
fun ProductIllustration(
    page: Int,
    active: Boolean,
    reduced: Boolean,
    modifier: Modifier
) {
    // Both branches yield a State<Float>, so the by delegate works either way. The branches call
    // different remembered composables, so each time the slide becomes active the transition is
    // created anew and its 4.8s linear 0-to-1 loop starts again from 0.
    val phase by if (active && !reduced) {
        val transition = rememberInfiniteTransition(label = "Onboarding artwork")
        transition.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(4_800, easing = LinearEasing)),
            label = "Directional flow"
        )
    } else {
        // A frozen phase of 0.35 puts flow heads at 0.06 + 0.35 * 0.88 ≈ 0.37 of each path, with
        // brightness about 0.91, so still frames still show visible arrows.
        rememberUpdatedState(0.35f)
    }
    // clearAndSetSemantics with an empty block removes the decorative canvas from the
    // accessibility tree.
    Canvas(
        modifier = modifier
            .testTag("auth-intro-art-$page")
            .clearAndSetSemantics { }
    ) {
        // Artwork is drawn on a 280-unit wide grid and scaled to the canvas width.
        val scale = size.width / 280f
        withTransform({
            scale(scale, scale, Offset.Zero)
        }) {
            illustrationBackdrop()
            // Scene content is shifted down 15 units; the backdrop is not.
            translate(top = 15f) {
                // Index 4, and any other index outside 0..3, falls through to the options scene.
                when (page) {
                    0 -> fundingIllustration(phase)
                    1 -> p2pIllustration(phase)
                    2 -> forexIllustration(phase)
                    3 -> futuresIllustration(phase)
                    else -> optionsIllustration(phase)
                }
            }
        }
    }
}

/**
 * Draws the rounded 272x242 card at (4,4) that every scene sits on, with a dot grid, a soft glow,
 * two rings and gold corner ticks.
 */
private fun DrawScope.illustrationBackdrop() {
    val radius = CornerRadius(26f)
    drawRoundRect(
        brush = Brush.verticalGradient(
            listOf(Color(0xFF151D27).copy(alpha = 0.86f), Color(0xFF0E141B).copy(alpha = 0.65f)),
            startY = 4f,
            endY = 246f
        ),
        topLeft = Offset(4f, 4f),
        size = Size(272f, 242f),
        cornerRadius = radius
    )
    // The clip keeps the dots and rings inside the rounded corners. The outer ring (radius 117
    // around (140,125)) would otherwise reach beyond the card's corners.
    clipPath(androidx.compose.ui.graphics.Path().apply {
        addRoundRect(RoundRect(4f, 4f, 276f, 246f, radius))
    }) {
        // x runs from 20 to 260 (16 columns) and y from 20 to 228 (14 rows), giving 224 faint
        // dots.
        for (x in 20..260 step 16) {
            for (y in 20..230 step 16) {
                drawCircle(
                    IntroLine.copy(alpha = 0.16f),
                    radius = 0.65f,
                    center = Offset(x.toFloat(), y.toFloat())
                )
            }
        }
        drawCircle(
            Brush.radialGradient(
                listOf(IntroGold.copy(alpha = 0.06f), Color.Transparent),
                Offset(140f, 122f),
                112f
            ),
            radius = 112f,
            center = Offset(140f, 122f)
        )
        drawCircle(IntroLine.copy(alpha = 0.14f), radius = 96f, center = Offset(140f, 125f), style = Stroke(1f))
        drawCircle(IntroLine.copy(alpha = 0.08f), radius = 117f, center = Offset(140f, 125f), style = Stroke(1f))
    }
    // The border is stroked after the clip block ends, so the whole stroke width stays visible
    // instead of being cut by the clip.
    drawRoundRect(
        color = IntroLine.copy(alpha = 0.22f),
        topLeft = Offset(4f, 4f),
        size = Size(272f, 242f),
        cornerRadius = radius,
        style = Stroke(1f)
    )
    // Short gold ticks at the top-left and bottom-right of the card.
    inkLine(20f, 20f, 31f, 20f, IntroGold.copy(alpha = 0.45f))
    inkLine(249f, 230f, 260f, 230f, IntroGold.copy(alpha = 0.45f))
}

/**
 * Round-capped straight stroke; defaults to the muted line colour at 1.6 units.
 */
private fun DrawScope.inkLine(
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    color: Color = IntroLine,
    width: Float = 1.6f
) {
    drawLine(
        color,
        Offset(startX, startY),
        Offset(endX, endY),
        width,
        cap = StrokeCap.Round
    )
}

/**
 * Builds a new Path from the block on each call and strokes it with round caps and joins, so
 * callers only describe geometry.
 */
private fun DrawScope.outlinePath(
    color: Color = IntroLine,
    width: Float = 1.6f,
    block: androidx.compose.ui.graphics.Path.() -> Unit
) {
    drawPath(
        Path().apply(block),
        color = color,
        style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * Fills before stroking so the box covers anything drawn earlier beneath it, as with the bank
 * drawn inside the funding box.
 */
private fun DrawScope.outlineBox(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    radius: Float = 12f
) {
    drawRoundRect(
        color = IntroSurface,
        topLeft = Offset(x, y),
        size = Size(width, height),
        cornerRadius = CornerRadius(radius)
    )
    drawRoundRect(
        color = IntroLine.copy(alpha = 0.55f),
        topLeft = Offset(x, y),
        size = Size(width, height),
        cornerRadius = CornerRadius(radius),
        style = Stroke(1.2f)
    )
}

/**
 * Draws two barbs from the tip, each rotated ±0.65 rad from the direction of travel. Subtracting
 * cos and sin places them behind the tip when angleRadians points forward.
 */
private fun DrawScope.arrowHead(
    point: Offset,
    angleRadians: Float,
    color: Color,
    length: Float = 6f
) {
    for (sign in listOf(-1, 1)) {
        val arrowAngle = angleRadians + sign * 0.65f
        val end = Offset(
            point.x - cos(arrowAngle) * length,
            point.y - sin(arrowAngle) * length
        )
        drawLine(color, point, end, 1.9f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.flowPath(
    path: Path,
    phase: Float,
    color: Color = IntroGold
) {
    // The whole route is drawn faintly first; the moving bright segment and head go on top.
    drawPath(
        path,
        color = color.copy(alpha = 0.28f),
        style = Stroke(1.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    val measure = PathMeasure().apply { setPath(path, false) }
    val length = measure.length
    // Maps phase 0..1 onto 6%..94% of the path length, so the head never sits exactly on an
    // endpoint. Example: phase 0.5 on a 100-unit path puts the head at 50.
    val headFraction = 0.06f + phase * 0.88f
    val headDistance = length * headFraction
    val position = measure.getPosition(headDistance)
    val tangent = measure.getTangent(headDistance)
    // sin(phase * π) is 0 at both ends of the cycle and 1 at the middle, so alpha runs 0.15 to 1
    // to 0.15. This hides the jump from 94% back to 6% when the phase wraps.
    val brightness = (0.15f + 0.85f * sin(phase * PI).toFloat()).coerceIn(0f, 1f)
    val flowColor = color.copy(alpha = brightness)
    val segment = Path()
    // The trail runs 23 units behind the head, clamped at the path start so early positions give a
    // shorter trail.
    measure.getSegment(
        startDistance = (headDistance - 23f).coerceAtLeast(0f),
        stopDistance = headDistance,
        destination = segment
    )
    drawPath(
        segment,
        color = flowColor,
        style = Stroke(2f, cap = StrokeCap.Round)
    )
    // The tangent at the head gives the arrow's heading, so the barbs follow curves.
    arrowHead(position, atan2(tangent.y, tangent.x), flowColor)
}

private fun DrawScope.flowLine(
    start: Offset,
    end: Offset,
    phase: Float,
    color: Color = IntroGold
) {
    // Wraps two points as a one-segment path so straight arrows share the same animation.
    flowPath(Path().apply {
        moveTo(start.x, start.y)
        lineTo(end.x, end.y)
    }, phase, color)
}

/**
 * Draws a bank: a 56-wide roof triangle, three columns at x+8, x+26 and x+44 (each a faint fill
 * under a stroke), a lintel, and two base steps, the lower one wider.
 */
private fun DrawScope.bank(x: Float, y: Float) {
    outlinePath(IntroInk, 1.8f) {
        moveTo(x, y + 15f)
        lineTo(x + 28f, y)
        lineTo(x + 56f, y + 15f)
        close()
    }
    for (column in 0..2) {
        val columnX = x + 8f + column * 18f
        drawRoundRect(
            color = IntroInk.copy(alpha = 0.09f),
            topLeft = Offset(columnX - 3f, y + 24f),
            size = Size(6f, 26f),
            cornerRadius = CornerRadius(2f)
        )
        inkLine(columnX, y + 24f, columnX, y + 50f, IntroInk, 2f)
    }
    inkLine(x + 3f, y + 21f, x + 53f, y + 21f, IntroInk)
    inkLine(x + 2f, y + 55f, x + 54f, y + 55f, IntroInk, 2f)
    inkLine(x - 2f, y + 61f, x + 58f, y + 61f, IntroInk, 2f)
}

/**
 * Coin shape: an opaque disc, a gold tint inset by 5 units, a gold rim, and gold glyph strokes
 * across the centre.
 */
private fun DrawScope.token(center: Offset, radius: Float = 25f) {
    drawCircle(IntroSurface, radius = radius, center = center)
    drawCircle(IntroGold.copy(alpha = 0.16f), radius = radius - 5f, center = center)
    drawCircle(IntroGold, radius = radius, center = center, style = Stroke(1.8f))
    inkLine(center.x - 12f, center.y - 10f, center.x + 12f, center.y - 10f, IntroGold, 3f)
    inkLine(center.x, center.y - 9f, center.x, center.y + 14f, IntroGold, 3f)
    drawOval(
        IntroGold,
        topLeft = Offset(center.x - 16f, center.y - 4f),
        size = Size(32f, 8f),
        style = Stroke(1.7f)
    )
}

/**
 * Funding scene: a boxed bank on the left, a large token on the right, opposing arrows between
 * them, and a connector running beneath both with end dots.
 */
private fun DrawScope.fundingIllustration(phase: Float) {
    outlineBox(24f, 48f, 94f, 116f, 16f)
    bank(43f, 70f)
    token(Offset(211f, 105f), 34f)
    flowLine(Offset(127f, 85f), Offset(170f, 85f), phase)
    // Adding 0.5 and wrapping offsets this arrow by half a cycle. Example: phase 0.2 becomes 0.7.
    // When one arrow is brightest at mid-path, the other is near its faint ends.
    flowLine(Offset(170f, 129f), Offset(127f, 129f), (phase + 0.5f) % 1f, IntroInk)
    outlinePath(IntroLine.copy(alpha = 0.45f)) {
        moveTo(72f, 177f)
        lineTo(72f, 190f)
        lineTo(211f, 190f)
        lineTo(211f, 151f)
    }
    drawCircle(IntroGold, radius = 2.5f, center = Offset(72f, 190f))
    drawCircle(IntroLine, radius = 2.5f, center = Offset(211f, 190f))
}

/**
 * Figure with a radius-16 head at (x, y) and a shoulder curve from y+42 to y+49. The cubic's
 * midpoint lies about y+21.75, just under the head. Both parts are filled before stroking so they
 * hide lines behind them.
 */
private fun DrawScope.person(x: Float, y: Float) {
    drawCircle(IntroSurface, radius = 16f, center = Offset(x, y))
    drawCircle(IntroInk, radius = 16f, center = Offset(x, y), style = Stroke(1.8f))
    val body = Path().apply {
        moveTo(x - 25f, y + 49f)
        lineTo(x - 25f, y + 42f)
        cubicTo(x - 25f, y + 15f, x + 25f, y + 15f, x + 25f, y + 42f)
        lineTo(x + 25f, y + 49f)
        close()
    }
    drawPath(body, IntroSurface)
    drawPath(body, IntroInk, style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * P2P scene: two figures 182 units apart, a gold arc over the top and an ink arc under the bottom
 * flowing the other way, and a shield-like path named lock with a check stroke between them.
 */
private fun DrawScope.p2pIllustration(phase: Float) {
    person(49f, 88f)
    person(231f, 88f)
    flowPath(Path().apply {
        moveTo(81f, 78f)
        cubicTo(112f, 48f, 168f, 48f, 199f, 78f)
    }, phase)
    flowPath(
        Path().apply {
            moveTo(199f, 151f)
            cubicTo(168f, 181f, 112f, 181f, 81f, 151f)
        },
        (phase + 0.5f) % 1f,
        IntroInk
    )
    val lock = Path().apply {
        moveTo(140f, 90f)
        lineTo(160f, 98f)
        lineTo(160f, 115f)
        quadraticTo(160f, 135f, 140f, 145f)
        quadraticTo(120f, 135f, 120f, 115f)
        lineTo(120f, 98f)
        close()
    }
    drawPath(lock, IntroGold.copy(alpha = 0.08f))
    drawPath(lock, IntroGold, style = Stroke(1.8f, join = StrokeJoin.Round))
    outlinePath(IntroGold, 2f) {
        moveTo(132f, 117f)
        lineTo(138f, 123f)
        lineTo(150f, 110f)
    }
}

/**
 * Globe scene with meridians that turn once per phase cycle, horizontal latitude chords, two round
 * badges with gold glyph strokes, and arcs that curve around the globe.
 */
private fun DrawScope.forexIllustration(phase: Float) {
    val center = Offset(140f, 110f)
    drawCircle(IntroSurface, radius = 61f, center = center)
    for (degree in 0 until 6) {
        // Six meridians are spaced π/3 apart and rotated by the phase. A full cycle adds 2π, so
        // the wrap from 1 back to 0 shows no jump.
        val angle = degree * PI.toFloat() / 3f + phase * 2f * PI.toFloat()
        // cos(angle) tells whether a meridian faces the viewer. Back-facing ones are skipped, and
        // front ones grow more opaque toward the centre: alpha 0.8 at angle 0, 0.35 at the rim.
        val visibility = cos(angle)
        if (visibility < -0.01f) continue
        outlinePath(IntroLine.copy(alpha = 0.35f + visibility.coerceAtLeast(0f) * 0.45f), 1.2f) {
            for (step in 0..40) {
                val latitude = PI.toFloat() * step / 40f - PI.toFloat() / 2f
                // Orthographic projection: at angle 0 every x equals center.x, giving a vertical
                // line. At angle π/2 x = 61·cos(latitude) traces the right rim.
                val x = center.x + sin(angle) * cos(latitude) * 61f
                val y = center.y + sin(latitude) * 61f
                if (step == 0) moveTo(x, y) else lineTo(x, y)
            }
        }
    }
    // Chords at -0.5, 0 and 0.5 of the radius. Half-width is 61·sqrt(1 - f²), so f = 0.5 gives
    // about 52.8 each side, ending on the rim.
    listOf(-0.5f, 0f, 0.5f).forEach { fraction ->
        val half = 61f * sqrt(1f - fraction * fraction)
        inkLine(center.x - half, center.y + fraction * 61f, center.x + half, center.y + fraction * 61f, IntroLine.copy(alpha = 0.7f), 1.2f)
    }
    drawCircle(IntroInk.copy(alpha = 0.9f), radius = 61f, center = center, style = Stroke(1.7f))
    // Radius 18.5 on a 37-unit box makes each badge a circle.
    outlineBox(23f, 62f, 37f, 37f, 18.5f)
    outlinePath(IntroGold, 1.7f) {
        moveTo(48f, 72f)
        cubicTo(30f, 65f, 31f, 81f, 41f, 80f)
        cubicTo(53f, 78f, 49f, 94f, 34f, 88f)
    }
    inkLine(41f, 68f, 41f, 92f, IntroGold)
    outlineBox(220f, 127f, 37f, 37f, 18.5f)
    outlinePath(IntroGold, 1.7f) {
        moveTo(247f, 136f)
        cubicTo(230f, 129f, 229f, 160f, 247f, 154f)
    }
    inkLine(229f, 142f, 242f, 142f, IntroGold)
    inkLine(229f, 148f, 241f, 148f, IntroGold)
    flowPath(Path().apply {
        moveTo(68f, 49f)
        cubicTo(144f, 3f, 219f, 30f, 240f, 106f)
    }, phase)
    flowPath(
        Path().apply {
            moveTo(213f, 181f)
            cubicTo(139f, 219f, 63f, 190f, 42f, 113f)
        },
        (phase + 0.5f) % 1f,
        IntroInk
    )
}

/**
 * Futures scene: a chart grid, a price polyline with a gradient fill under it, an animated flow
 * and marker riding the line, and two short diagonal arrows.
 */
private fun DrawScope.futuresIllustration(phase: Float) {
    for (y in listOf(60f, 90f, 120f, 150f, 180f)) inkLine(27f, y, 253f, y, IntroLine.copy(alpha = 0.22f), 1f)
    for (x in listOf(27f, 72f, 117f, 162f, 207f, 252f)) inkLine(x, 49f, x, 180f, IntroLine.copy(alpha = 0.16f), 1f)
    val line = Path().apply {
        moveTo(36f, 157f)
        lineTo(72f, 133f)
        lineTo(98f, 144f)
        lineTo(136f, 98f)
        lineTo(164f, 115f)
        lineTo(202f, 74f)
        lineTo(242f, 87f)
    }
    // The polygon extends the price line down to y 180 and back to x 36, so the vertical gradient
    // shades the area under the line and fades out by the 180 baseline.
    drawPath(Path().apply {
        addPath(line)
        lineTo(242f, 180f)
        lineTo(36f, 180f)
        close()
    }, Brush.verticalGradient(listOf(IntroGold.copy(alpha = 0.10f), Color.Transparent), 65f, 180f))
    drawPath(line, IntroInk.copy(alpha = 0.75f), style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    flowPath(line, phase)
    // Uses the same 0.06 + 0.88 * phase fraction as flowPath, so the marker dot sits on the moving
    // arrowhead.
    val meter = PathMeasure().apply { setPath(line, false) }
    val marker = meter.getPosition(meter.length * (0.06f + 0.88f * phase))
    drawCircle(IntroGold.copy(alpha = 0.12f), radius = 8f, center = marker)
    drawCircle(IntroGold, radius = 3.2f, center = marker)
    // Offsets of 0.2 and 0.7 keep these two arrows out of step with the main flow and with each
    // other.
    flowLine(Offset(82f, 80f), Offset(115f, 47f), (phase + 0.2f) % 1f)
    flowLine(Offset(184f, 141f), Offset(216f, 173f), (phase + 0.7f) % 1f, IntroInk)
}

/**
 * Options scene: a small card with three text-like lines, a stem to a gold node at (108,110), and
 * two mirrored curves. One curve runs up to a box with an upward chevron, the other down to a box
 * with a downward chevron, half a cycle apart.
 */
private fun DrawScope.optionsIllustration(phase: Float) {
    outlineBox(22f, 88f, 39f, 44f, 9f)
    inkLine(32f, 101f, 49f, 101f, IntroInk)
    inkLine(32f, 109f, 46f, 109f, IntroLine)
    inkLine(32f, 117f, 42f, 117f, IntroLine)
    // The stem ends at the node where both curves start, so the three strokes appear as one
    // branching line.
    inkLine(65f, 110f, 108f, 110f, IntroLine.copy(alpha = 0.5f))
    flowPath(
        Path().apply {
            moveTo(108f, 110f)
            cubicTo(153f, 110f, 150f, 57f, 224f, 57f)
        },
        phase
    )
    flowPath(
        Path().apply {
            moveTo(108f, 110f)
            cubicTo(153f, 110f, 150f, 163f, 224f, 163f)
        },
        (phase + 0.5f) % 1f,
        IntroInk
    )
    drawCircle(IntroGold, radius = 3f, center = Offset(108f, 110f))
    outlineBox(232f, 39f, 28f, 36f, 6f)
    inkLine(240f, 55f, 246f, 49f, IntroGold)
    inkLine(246f, 49f, 252f, 55f, IntroGold)
    outlineBox(232f, 145f, 28f, 36f, 6f)
    inkLine(240f, 161f, 246f, 167f, IntroInk)
    inkLine(246f, 167f, 252f, 161f, IntroInk)
}
