/*
 * Supplies the visual pieces of the authentication screens: a gradient canvas background, a top
 * bar with the logo and a back or close button, a band showing a decorative symbol, and two small
 * state helpers. authHeroStage turns a step key into an AuthHeroStage, which AuthFormDecoration
 * crossfades into the matching illustration icon. rememberAuthForeground mirrors whether the
 * lifecycle is at least STARTED into Compose state. rememberAuthCompanionReaction drives a 1-to-0
 * pulse keyed on the step and an enabled flag. The welcome variant of authCanvas calls its drift
 * lambda while drawing, so a drift backed by Compose state shifts the glows by redrawing rather
 * than recomposing.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.brilelia.nativeapp.R
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.localGlass

/** Maps an auth step key to the symbol shown above the form. */
fun authHeroStage(step: String, details: Boolean): AuthHeroStage = when (step) {
    "mobile" -> AuthHeroStage.Phone
    "mobile-code", "code" -> AuthHeroStage.Verification
    "reset-password", "security", "password" -> AuthHeroStage.Lock
    else -> if (details) AuthHeroStage.Person else AuthHeroStage.Email
}

/** True while the current lifecycle owner is at least STARTED. */
@Composable
fun rememberAuthForeground(): State<Boolean> {
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner so a new owner gets fresh state; the initial value is read straight away,
    // so it is correct before any lifecycle event arrives.
    val foreground = remember(owner) {
        mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    DisposableEffect(owner) {
        // Re-reads currentState on every event instead of mapping each event to a state, so any
        // event leaves the value in step with the lifecycle.
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the owner changes, stops a departed screen's
        // state from still being written by the lifecycle.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return foreground
}

/** Canvas background with a dark gradient; the welcome variant adds glows and arcs shifted by [drift]. */
fun Modifier.authCanvas(welcome: Boolean, drift: () -> Float = { 0f }): Modifier =
    background(canvas).drawBehind {
        // Painted over the solid canvas fill and ending on the canvas colour, so the gradient
        // blends into it at the bottom.
        drawRect(
            Brush.verticalGradient(listOf(Color(0xFF1B1712), Color(0xFF100E0C), canvas)),
        )
        if (welcome) {
            // Drift scales a 12dp offset, so a drift of 0.5 on a 2x-density screen gives 12px; the
            // first glow moves down by it and the second moves up by the same amount.
            val shift = drift() * 12.dp.toPx()
            drawCircle(
                Brush.radialGradient(
                    listOf(gold.copy(alpha = 0.16f), Color(0xFF45C2D9).copy(alpha = 0.06f), Color.Transparent),
                    center = Offset(size.width * 0.5f, size.height * 0.28f + shift),
                    radius = size.width * 0.88f,
                ),
            )
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0xFF45C2D9).copy(alpha = 0.08f), Color.Transparent),
                    center = Offset(size.width * 0.85f, size.height * 0.45f - shift),
                    radius = size.width * 0.55f,
                ),
            )
            // With start 180 and sweep 180 this is the top half of an ellipse 1.4w wide and 0.8w
            // tall; its centre lands at (0.5w, 0.28h + shift), the same point as the first glow.
            drawArc(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, gold.copy(alpha = 0.14f), Color.Transparent),
                ),
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(-size.width * 0.2f, size.height * 0.28f + shift - size.width * 0.4f),
                size = Size(size.width * 1.4f, size.width * 0.8f),
                style = Stroke(width = 1.5.dp.toPx()),
            )
            // Bottom half of a 1.3w by 0.7w ellipse whose top edge sits at 0.36h + shift, centred
            // horizontally at -0.15w + 0.65w = 0.5w.
            drawArc(
                brush = Brush.horizontalGradient(
                    listOf(Color.Transparent, Color(0xFF45C2D9).copy(alpha = 0.1f), Color.Transparent),
                ),
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(-size.width * 0.15f, size.height * 0.36f + shift),
                size = Size(size.width * 1.3f, size.width * 0.7f),
                style = Stroke(width = 1.2.dp.toPx()),
            )
        }
    }

@Composable
fun AuthBrandBar(onBack: () -> Unit, close: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.gabbar_gx_mark),
            contentDescription = "Gabbar GX",
            modifier = Modifier
                .padding(start = 4.dp)
                .size(32.dp)
                .testTag("auth-gx-logo"),
        )
        // The weighted spacer takes the leftover width, pushing the button to the end edge.
        Spacer(Modifier.weight(1f))
        // close only swaps the icon; either way the tap calls onBack and the description stays
        // "Back".
        IconButton(onClick = onBack) {
            Icon(
                imageVector = if (close) Icons.Outlined.Close else Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}

@Composable
fun AuthFormDecoration(stage: AuthHeroStage, visible: Boolean, compact: Boolean) {
    // Returning early emits no layout at all, so the hidden band takes no height.
    if (!visible) return
    val glass = localGlass.current
    // Combines the plain gradient canvas, clipping that keeps the scaled icon inside the band, and
    // cleared semantics that hide the purely decorative band from accessibility.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 64.dp else 96.dp)
            .authCanvas(welcome = false)
            .clipToBounds()
            .testTag("auth-decoration")
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Crossfade(
            targetState = stage,
            animationSpec = if (glass.reduceMotion) snap() else tween(240),
            label = "Auth symbol",
        ) { stage ->
            Icon(
                imageVector = when (stage) {
                    AuthHeroStage.Email -> AuthIllustrationIcons.Email
                    AuthHeroStage.Phone -> AuthIllustrationIcons.Phone
                    AuthHeroStage.Verification -> AuthIllustrationIcons.Verification
                    AuthHeroStage.Person -> AuthIllustrationIcons.Person
                    AuthHeroStage.Lock -> AuthIllustrationIcons.Lock
                },
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.fillMaxSize(0.9f),
            )
        }
    }
}

/** Snaps to 1 and eases back to 0 when re-triggered on the same step; a step change or disabling resets it to 0. */
@Composable
fun rememberAuthCompanionReaction(stepKey: String, enabled: Boolean): State<Float> {
    // Remembered without a key so it outlives step changes and can tell a new step from a relaunch
    // on the same one.
    val previousStep = remember { mutableStateOf(stepKey) }
    val reaction = remember { Animatable(0f) }

    // Relaunches on any change of stepKey or enabled, cancelling a pulse still running; on first
    // composition previousStep equals stepKey, so an enabled start pulses, as does enabled turning
    // true on an unchanged step.
    LaunchedEffect(stepKey, enabled) {
        val stepChanged = previousStep.value != stepKey
        previousStep.value = stepKey
        // Example: moving from "mobile" to "code" snaps to 0 with no pulse; staying on "code"
        // while enabled goes false to true snaps to 1 and eases to 0 over 280ms.
        if (!enabled || stepChanged) {
            reaction.snapTo(0f)
            return@LaunchedEffect
        }
        reaction.snapTo(1f)
        reaction.animateTo(0f, animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing))
    }

    // Exposes the animated value read-only, so callers observe it without being able to drive the
    // animation.
    return reaction.asState()
}

/**
 * Composable that receives the state from rememberAuthCompanionReaction; its body lays out an
 * 8dp-tall spacer.
 */
@Composable
fun AuthActionCompanion(reaction: State<Float>) {
    Spacer(Modifier.height(8.dp))
}
