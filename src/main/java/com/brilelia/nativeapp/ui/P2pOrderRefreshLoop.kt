/*
 * Polls one order's conversation every 1.5 seconds until the calling coroutine is cancelled.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlinx.coroutines.delay

internal class P2pOrderRefreshLoop(
    private val model: P2pViewModel,
    private val order: String,
) {
    suspend fun run() {
        // The first poll comes after one 1.5-second wait.
        delay(1_500)
        while (true) {
            model.refreshConversation(order)
            delay(1_500)
        }
    }
}
