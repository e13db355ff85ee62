package com.brilelia.nativeapp.feature.spot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes every 15 seconds while the surface is visible and the selection is current.
internal suspend fun SpotViewModel.selectLoop(
    revision: Int,
    scope: CoroutineScope,
) {
    // Exits once hidden or superseded; the first refresh runs before any delay.
    while (scope.isActive && visible && revision == generation) {
        refresh(revision)
        delay(15_000)
    }
}
