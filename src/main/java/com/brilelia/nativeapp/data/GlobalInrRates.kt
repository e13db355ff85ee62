package com.brilelia.nativeapp.data

import com.brilelia.nativeapp.feature.spot.SpotServerClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

/**
 * Shared INR rate poll: fetched every 5 s while subscribed; rates observed more
 * than a minute ago are dropped.
 */
object GlobalInrRates {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val rates: StateFlow<Map<String, LiveSpotPrice>> =
        flow {
            val api = ExchangeApi()
            var current = emptyMap<String, LiveSpotPrice>()
            var firstRound = true
            while (currentCoroutineContext().isActive) {
                // The first round fetches at once; every later round waits 5 s first.
                if (firstRound) firstRound = false else delay(5_000)
                try {
                    // A null result keeps the previous rates; a value replaces the whole map.
                    api.globalInrRate()?.let { current = mapOf(it.pairId to it) }
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancelling the collector stops the loop instead of being
                    // swallowed below.
                    throw cancelled
                } catch (failed: Exception) {
                    // a failed fetch keeps the last rates
                }
                // drop every round, failed or not: an over-a-minute-old rate
                // must not stay onscreen
                current = current.filterValues {
                    val age = SpotServerClock.now() - it.observedAt
                    // Allows observedAt up to 2 s ahead of now. A rate observed 61 s ago is
                    // dropped.
                    age in -2_000L..60_000L
                }
                // Emits every round, but the StateFlow skips values equal to the last one.
                emit(current)
            }
        }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyMap())
}
