/*
 * For the current revision and socket only, marks the connection down and sets an error saying no
 * order was sent, leaving the message as it was.
 */
package com.brilelia.nativeapp.feature.spot

import io.socket.client.Socket

import kotlinx.coroutines.flow.update

internal fun SpotViewModel.markConnectionUnavailable(
    revision: Int,
    sock: Socket
) {
    if (revision != generation || socket !== sock) return
    mutable.update {
        it.copy(
            connected = false,
            error =
                "Trading connection unavailable. Retry; no order was sent."
        )
    }
}
