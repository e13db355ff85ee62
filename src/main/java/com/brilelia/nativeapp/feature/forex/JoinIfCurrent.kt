package com.brilelia.nativeapp.feature.forex

import io.socket.client.Socket

/**
 * Ignore callbacks from a socket that is no longer current.
 */
private suspend fun ForexViewModel.joinIfCurrent(sock: Socket) {
    if (socket === sock) {
        join()
        overview()
    }
}
