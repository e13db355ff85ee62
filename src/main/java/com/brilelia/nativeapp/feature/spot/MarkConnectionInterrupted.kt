/*
 * Marks the connection down for the current revision only. The message becomes an order-history
 * warning just when an order is pending; otherwise the existing message is kept.
 */
package com.brilelia.nativeapp.feature.spot

import kotlinx.coroutines.flow.update

internal fun SpotViewModel.markConnectionInterrupted(revision: Int) {
    if (revision != generation) return
    mutable.update {
        it.copy(
            connected = false,
            message = if (it.pending != null) {
                "Connection interrupted. Check order history before submitting again."
            } else {
                it.message
            }
        )
    }
}
