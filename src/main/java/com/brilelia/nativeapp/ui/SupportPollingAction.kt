/*
 * Refreshes one ticket's conversation every 1.5 seconds, for as long as the calling coroutine
 * stays active.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel

import kotlinx.coroutines.delay

internal class SupportPollingAction(private val model: CustomerServicesViewModel, private val activeTicket: String) {
    /**
     * The delay comes first, so the first refresh runs 1,500 ms after start; cancelling the
     * coroutine at the delay is the only exit.
     */
    suspend operator fun invoke() { while (true) { delay(1_500); model.refreshConversation(activeTicket) } }
}
