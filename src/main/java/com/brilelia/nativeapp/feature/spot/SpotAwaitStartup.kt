/*
 * Suspends until the spot state first passes isStartupComplete, then returns that state.
 */
package com.brilelia.nativeapp.feature.spot

import kotlinx.coroutines.flow.first

internal suspend fun SpotViewModel.awaitStartupCompleted(): SpotState =
    state.first(::isStartupComplete)
