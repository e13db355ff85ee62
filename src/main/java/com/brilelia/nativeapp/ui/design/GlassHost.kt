package com.brilelia.nativeapp.ui.design

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.preview.GlassTier
import com.brilelia.nativeapp.feature.preview.glassTier
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/** The glass settings of the screen being composed; [GlassHost] provides them. */
val LocalGlass = staticCompositionLocalOf<GlassEnvironment> { error("No GlassHost above this composable") }

/**
 * Provides [LocalGlass] to [content]. The tier follows the device (SDK, low RAM, power saving) and
 * [reduceTransparency]; each new [motionRevision] reads the device state again.
 */
@Composable
fun GlassHost(
    reduceTransparency: Boolean,
    reduceMotion: Boolean,
    motionRevision: Int,
    finish: GlassFinish,
    backdrop: GlassBackdrop,
    flowing: Boolean,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val source = remember { HazeState() }
    val tier = remember(reduceTransparency, motionRevision) {
        val activity = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        glassTier(Build.VERSION.SDK_INT, activity?.isLowRamDevice == true, reduceTransparency, power?.isPowerSaveMode == true)
    }
    // Emulators render blur in software, so they get the lighter glass.
    val lightweight = Build.HARDWARE in listOf("goldfish", "ranchu") || Build.FINGERPRINT.startsWith("generic")
    val environment = GlassEnvironment(source, tier, reduceMotion, finish, backdrop, flowing, lightweight)
    CompositionLocalProvider(LocalGlass provides environment, content = content)
}

/** The page background for the chosen backdrop; a flowing backdrop drifts unless motion is reduced. */
@Composable
fun GabbarGlassBackdrop(modifier: Modifier = Modifier) {
    val glass = LocalGlass.current
    val glow = when (glass.backdrop) {
        GlassBackdrop.Gold -> gold
        GlassBackdrop.Aurora -> Color(0xFF45C2D9)
        GlassBackdrop.Graphite -> hairline
    }
    val drift = if (glass.flowing && !glass.reduceMotion) {
        rememberInfiniteTransition(label = "backdrop").animateFloat(
            0f, 1f, infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Reverse), label = "drift",
        ).value
    } else 0f
    Box(
        modifier.background(canvas).drawBehind {
            drawCircle(
                Brush.radialGradient(
                    listOf(glow.copy(alpha = .18f), Color.Transparent),
                    center = Offset(size.width * (.2f + .6f * drift), size.height * .2f),
                    radius = size.width,
                ),
            )
        },
    )
}

/** A glass panel over the backdrop; the Opaque tier and lightweight glass get a solid panel. */
@Composable
fun GabbarGlassSurface(modifier: Modifier = Modifier, radius: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    val glass = LocalGlass.current
    val shape = RoundedCornerShape(radius)
    val surface = if (glass.tier == GlassTier.Opaque || glass.lightweight) {
        Modifier.background(panel)
    } else {
        Modifier.hazeEffect(glass.source) {
            blurRadius = glass.finish.blur.dp
            tints = listOf(HazeTint(panel.copy(alpha = glass.finish.tint)))
        }
    }
    Column(
        modifier.clip(shape).then(surface).border(1.dp, hairline.copy(alpha = .6f), shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
