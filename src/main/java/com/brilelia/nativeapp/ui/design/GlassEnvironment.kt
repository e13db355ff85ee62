package com.brilelia.nativeapp.ui.design

import com.brilelia.nativeapp.feature.preview.GlassTier
import dev.chrisbanes.haze.HazeState

/**
 * Shared settings for the layered-glass surfaces: the Haze blur source together with the
 * tier, motion, finish and backdrop preferences.
 */
class GlassEnvironment(
    val source: HazeState,
    val tier: GlassTier,
    val reduceMotion: Boolean,
    val finish: GlassFinish,
    val backdrop: GlassBackdrop,
    val flowing: Boolean,
    val lightweight: Boolean,
)
