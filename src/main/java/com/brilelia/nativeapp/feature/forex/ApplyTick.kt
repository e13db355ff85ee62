package com.brilelia.nativeapp.feature.forex

import io.socket.client.Socket
import kotlinx.coroutines.flow.update
import org.json.JSONObject

private suspend fun ForexViewModel.applyTick(sock: Socket, data: JSONObject) {
    if (socket !== sock || !visible) return
    val pair = data.optString("pair")
    val item = mutable.value.instruments.firstOrNull { it.pair == pair } ?: return
    // Ticks for closed markets are ignored; the tick is wrapped as an open-market payload and
    // merged into the existing row.
    if (!item.open) return
    val updatedItem = forexInstrument(JSONObject().put("pair", pair).put("marketOpen", true).put("data", data), item) ?: return
    mutable.update {
        val changed = it.instruments.map { row -> if (row.pair == pair) updatedItem else row }
        it.copy(instruments = changed)
    }
}
