/*
 * Calls refresh on the KYC model every 10 seconds, waiting first, until the calling coroutine is
 * cancelled.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.KycViewModel
import kotlinx.coroutines.delay

internal class KycRefreshLoop(
    private val model: KycViewModel,
) {
    suspend fun run() {
        while (true) {
            delay(10_000)
            model.refresh()
        }
    }
}
