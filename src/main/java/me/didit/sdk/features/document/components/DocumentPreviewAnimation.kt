package me.didit.sdk.features.document.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R

/**
 * Preview animation of the expected document.
 *
 * - Passport: Cover flips open (180° on X-axis), then centered content
 *   fades in and stays for 1 second, then everything fades out.
 * - ID Card front: Shows static ID card front image (fades out).
 * - ID Card back: Flips to reveal back of card (180° Y-axis) (fades out).
 */
@Composable
fun DocumentPreviewAnimation(
    isPassport: Boolean,
    isBackSide: Boolean,
    isCameraReady: Boolean,
    previewWidthPx: Float,
    previewHeightPx: Float,
    modifier: Modifier = Modifier,
) {
    // The preview size arrives in pixels, but size() takes Dp.
    val density = LocalDensity.current
    val previewWidthDp = with(density) { previewWidthPx.toDp() }
    val previewHeightDp = with(density) { previewHeightPx.toDp() }

    var showPreview by remember { mutableStateOf(true) }
    val flipAngle = remember { Animatable(0f) }
    val coverAngle = remember { Animatable(0f) }
    val contentAlpha = remember { Animatable(0f) }
    val overallAlpha = remember { Animatable(1f) }

    // Camera distance for 3D perspective
    val cameraDistance = 12f * density.density

    // Keyed on isCameraReady, so a change cancels the running sequence and leaves each Animatable
    // where it stopped. A rerun skips the reset and animates on from those values. showPreview
    // stops it from replaying once it has finished.
    LaunchedEffect(isCameraReady) {
        if (!isCameraReady || !showPreview) return@LaunchedEffect

        // Wait 100ms after camera ready
        delay(100)

        // Wait 1000ms for user to see the document
        delay(1000L)

        // Passport total: 100 + 1000 + 400 + 400 + 1000 + 600 = 3500ms. ID back: 100 + 1000 + 800
        // + 500 + 600 = 3000ms. ID front: 1700ms.
        if (isPassport) {
            // Open passport cover: 0° → 180° X-axis
            launch {
                // The cover is removed at 90°, and the symmetric EaseInOut reaches 90° at the
                // 400ms midpoint. That is when the content fade begins.
                coverAngle.animateTo(
                    targetValue = 180f,
                    animationSpec = tween(durationMillis = 800, easing = EaseInOut)
                )
            }

            // Wait 400ms for content to show through
            delay(400L)

            // Fade in content
            contentAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 400, easing = EaseInOut)
            )

            // Hold visible for 1000ms
            delay(1000)

            // Fade out overall
            overallAlpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 600, easing = EaseInOut)
            )
        } else {
            if (isBackSide) {
                // ID Card back: flip to reveal back
                flipAngle.animateTo(
                    targetValue = 180f,
                    animationSpec = tween(durationMillis = 800, easing = EaseInOut)
                )
                // Hold back image for 500ms
                delay(500)
            }

            // Fade out overall for both front and back
            overallAlpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(durationMillis = 600, easing = EaseInOut)
            )
        }

        // Once false, nothing more is composed. Because it is remembered, a later camera-ready
        // change does not bring the preview back.
        showPreview = false
    }

    if (!showPreview) return

    // Preview container: fixed size + overallAlpha controls fade out
    Box(
        modifier = modifier
            .size(previewWidthDp, previewHeightDp)
            .alpha(overallAlpha.value),
        contentAlignment = Alignment.Center
    ) {
        // isPassport is checked first, so isBackSide has no effect for passports.
        when {
            isPassport -> {
                PassportPreview(
                    coverAngle = coverAngle.value,
                    contentAlpha = contentAlpha.value,
                    widthDp = previewWidthDp,
                    heightDp = previewHeightDp,
                    cameraDistance = cameraDistance,
                )
            }
            isBackSide -> {
                IdCardFlipPreview(
                    flipAngle = flipAngle.value,
                    widthDp = previewWidthDp,
                    heightDp = previewHeightDp,
                    cameraDistance = cameraDistance,
                )
            }
            else -> {
                // ID Card Front: PNG fills the preview container
                Image(
                    painter = painterResource(R.drawable.ic_id_card_front),
                    contentDescription = null,
                    modifier = Modifier.size(previewWidthDp, previewHeightDp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

@Composable
private fun IdCardFlipPreview(
    flipAngle: Float,
    widthDp: Dp,
    heightDp: Dp,
    cameraDistance: Float,
) {
    Box(
        modifier = Modifier.size(widthDp, heightDp),
        contentAlignment = Alignment.Center
    ) {
        // Front side (visible for 0-90°)
        if (flipAngle < 90f) {
            // Only one face is composed at a time. Past 90° the front would show its mirrored
            // reverse over the back.
            Image(
                painter = painterResource(R.drawable.ic_id_card_front),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationY = flipAngle
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit
            )
        }

        // Back side (visible from 90°)
        if (flipAngle >= 90f) {
            Image(
                painter = painterResource(R.drawable.ic_id_card_back),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        // The extra 180° makes the back read unmirrored when flipAngle reaches 180
                        // (360°). At 90° it sits at 270°, edge-on like the front, so the swap is
                        // not visible.
                        rotationY = flipAngle + 180f
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun PassportPreview(
    coverAngle: Float,
    contentAlpha: Float,
    widthDp: Dp,
    heightDp: Dp,
    cameraDistance: Float,
) {
    Box(
        modifier = Modifier.size(widthDp, heightDp),
        contentAlignment = Alignment.Center
    ) {
        // Content (visible after cover opens)
        Image(
            painter = painterResource(R.drawable.ic_passport_content),
            contentDescription = null,
            modifier = Modifier
                .size(widthDp, heightDp)
                .alpha(contentAlpha),
            contentScale = ContentScale.Fit
        )

        // Cover (closed book cover, rotates open around X-axis)
        if (coverAngle < 90f) {
            // Drawn only below 90°. Beyond that the cover would show upside down over the content,
            // which by then is fading in.
            Image(
                painter = painterResource(R.drawable.ic_passport_cover),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationX = coverAngle
                        transformOrigin = TransformOrigin(0.5f, 0f) // pivot from top
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}
