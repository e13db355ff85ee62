package com.brilelia.nativeapp.feature.spot

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

// Waits up to 15 seconds for startup to settle, then reports an error if it
// never did.
internal suspend fun SpotViewModel.watchStartup(revision: Int) {
    val ready = withTimeoutOrNull(15_000) { awaitStartupCompleted() }
    // A newer selection took over while waiting, so its state is left alone.
    if (revision != generation) return
    mutable.update {
        // An existing error is kept, and a timeout adds one only when none is set.
        it.copy(
            connected = false,
            error = it.error ?: if (ready == null) "Couldn’t finish connecting. Please retry." else null,
        )
    }
}
