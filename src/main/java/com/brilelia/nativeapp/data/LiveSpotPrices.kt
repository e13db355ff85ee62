/*
 * Streams live spot prices from a Socket.IO server as a shared map keyed by pair id. Each
 * "spot:prices" event is merged into the previous map through mergeSpotPrices, using the server
 * clock. A disconnect clears the map, so old quotes are not shown while the socket reconnects.
 */
package com.brilelia.nativeapp.data

import com.brilelia.nativeapp.feature.spot.SpotServerClock
import io.socket.client.IO
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.awaitClose
import org.json.JSONObject

object LiveSpotPrices {
    /**
     * Scope that owns the shared upstream and runs it on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The socket opens with the first subscriber and is torn down five seconds after the last one
     * leaves; each subscriber gets the latest map, which starts empty.
     */
    val prices: StateFlow<Map<String, LiveSpotPrice>> = callbackFlow {
        var latest = emptyMap<String, LiveSpotPrice>()
        val baseUri = URI(NativeHttp.hosted("https://api.exchange.example/webapi/v1/"))
        // Keeps only the scheme and authority, dropping the API path.
        val socketUri = URI("${baseUri.scheme}://${baseUri.authority}")
        val options = IO.Options().apply {
            transports = arrayOf("websocket")
            reconnection = true
            extraHeaders = mapOf("Origin" to listOf("https://exchange.example"))
        }
        val socket = IO.socket(socketUri, options)

        socket.on("spot:prices") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            // Each merge starts from the previous map, so pairs missing from a payload stay until
            // they fall out of the freshness window.
            latest = mergeSpotPrices(latest, payload, SpotServerClock.now())
            trySend(latest)
        }

        socket.on("disconnect") {
            latest = emptyMap()
            trySend(latest)
        }

        socket.connect()
        // Runs when sharing stops: listeners are removed first, then the socket is disconnected
        // and closed.
        awaitClose {
            socket.off()
            socket.disconnect()
            socket.close()
        }
    }
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyMap())
}
