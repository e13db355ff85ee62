package com.brilelia.nativeapp.feature.spot

import io.socket.client.Socket

import org.json.JSONObject

// Events from a replaced socket or an older connection are ignored.
internal fun SpotViewModel.dispatchEvent(
    revision: Int,
    sock: Socket,
    action: (JSONObject) -> Unit,
    data: JSONObject
) {
    // Identity check: any other socket instance counts as replaced.
    if (revision == generation && socket === sock) {
        action(data)
    }
}
