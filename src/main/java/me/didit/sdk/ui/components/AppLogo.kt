package me.didit.sdk.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Sweep gradient stops used for the Didit logo's "O" ring.
 * Stops run from `0` to `1` over the full circle.
 */
private val diditRingGradient: Array<Pair<Float, Color>> = arrayOf(
    0.000f to Color(0xFF3458D0),
    0.214f to Color(0xFF534FCD),
    0.250f to Color(0xFF5A6BD7),
    0.385f to Color(0xFF74D4FF),
    0.547f to Color(0xFFA9F1FF),
    0.715f to Color(0xFF007AE8),
    0.786f to Color(0xFF2F5AD1),
    0.964f to Color(0xFF2F5AD1),
    1.000f to Color(0xFF3458D0),
)

/**
 * Shows the remote logo from [ThemeManager.logoUrl], falling back to the
 * embedded Didit logo when no URL is set or the image fails to load.
 */
@Composable
fun AppLogo(
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.logoHeightLarge,
    coloredFallback: Boolean = false,
) {
    val remoteLogoUrl = ThemeManager.logoUrl
    val fallbackTint = ThemeManager.surface1

    if (remoteLogoUrl != null) {
        val context = LocalContext.current
        // The loading slot is empty, so nothing is drawn until either the remote logo or the
        // fallback appears. The error fallback gets no modifier because it renders inside this
        // image's height-constrained bounds.
        SubcomposeAsyncImage(
            model = remoteLogoUrl,
            contentDescription = "Logo",
            imageLoader = LogoImageLoader.get(context),
            modifier = modifier.height(height),
            loading = {},
            contentScale = ContentScale.Fit,
            error = { LogoFallback(height, coloredFallback, fallbackTint) },
        )
    } else {
        // With no URL, no request is made and the caller's modifier goes straight to the fallback.
        LogoFallback(height, coloredFallback, fallbackTint, modifier)
    }
}

@Composable
private fun LogoFallback(
    height: Dp,
    coloredFallback: Boolean,
    fallbackTint: Color,
    modifier: Modifier = Modifier,
) {
    if (coloredFallback) {
        DiditColoredLogo(modifier = modifier, height = height)
    } else {
        DiditLogoFallback(height = height, tint = fallbackTint, modifier = modifier)
    }
}

/**
 * Renders the Didit branding using the two embedded vectors:
 *
 *  - `didit_o` — the O + dot, painted with a [diditRingGradient]
 *    sweep gradient applied via [BlendMode.SrcIn].
 *  - `didit_wordmark` — the letters, painted in `ThemeManager.primary`.
 *
 * The two are stacked inside the same Box so they line up. The Box
 * reserves a fixed aspect ratio for the wide lockup.
 */
@Composable
private fun DiditColoredLogo(
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.logoHeightLarge,
) {
    // Width ≈ 2.96× the height, the aspect ratio of the lockup.
    Box(modifier = modifier.height(height).aspectRatio(2.9583333f)) {
        // Offscreen compositing makes SrcIn blend only against the O's own pixels in this layer,
        // not against whatever is drawn behind the Box, so the gradient cannot bleed outside the
        // ring.
        Image(
            painter = painterResource(R.drawable.didit_o),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                .drawWithContent {
                    // The O must be drawn first so SrcIn has a destination; drawn in the other
                    // order, the ring would not show.
                    drawContent()
                    // The gradient is laid across the **whole** lockup,
                    // but SrcIn keeps it only where the o was drawn.
                    drawRect(
                        brush = Brush.sweepGradient(
                            *diditRingGradient,
                            center = Offset(size.width * 9.97f / 71f, size.height / 2f),
                        ),
                        blendMode = BlendMode.SrcIn,
                    )
                },
            contentScale = ContentScale.Fit,
        )
        // Both images fill the same Box with ContentScale.Fit, so they scale identically and the
        // wordmark stays aligned with the O.
        Image(
            painter = painterResource(R.drawable.didit_wordmark),
            contentDescription = "Didit",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(ThemeManager.primary),
        )
    }
}

@Composable
private fun DiditLogoFallback(
    height: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // FillHeight fixes the height and lets the width follow the drawable's own aspect ratio.
    Image(
        painter = painterResource(R.drawable.didit_logo),
        contentDescription = "Didit",
        modifier = modifier.height(height),
        contentScale = ContentScale.FillHeight,
        colorFilter = ColorFilter.tint(tint),
    )
}

@Composable
fun AppLogoSmall(modifier: Modifier = Modifier) {
    // Same remote-or-fallback behavior as AppLogo; only the height differs.
    AppLogo(modifier = modifier, height = DiditDimensions.logoHeightSmall)
}
