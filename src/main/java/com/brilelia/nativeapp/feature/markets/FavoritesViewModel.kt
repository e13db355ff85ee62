/*
 * Holds the user's favorite spot pairs in a state flow and syncs them with the server through the
 * base class's request helper. Each request carries a token, and responses are applied only while
 * current(token) holds, so stale replies are dropped. Toggling sends the flipped flag and, if that
 * fails, refetches the list before rethrowing.
 */
package com.brilelia.nativeapp.feature.markets

import android.app.Application

import com.brilelia.nativeapp.feature.services.AccountFeatureModel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

class FavoritesViewModel(application: Application) :
    AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(FavoritesState())
    val state = mutable.asStateFlow()

    init {
        // Runs after mutable is initialized, so the overrides below already find it set if
        // observeAccount invokes them.
        observeAccount()
    }

    override fun reset() {
        mutable.value = FavoritesState()
    }

    override fun status(busy: Boolean, error: String?, uncertain: Boolean) {
        mutable.update { it.copy(busy = busy, error = error) }
    }

    override fun finish() {
        mutable.update { it.copy(busy = false) }
    }

    private fun accept(result: JSONObject, token: String) {
        if (!current(token)) return
        val data = result.getJSONArray("data")
        mutable.update {
            it.copy(
                pairs = (0 until data.length()).map(data::getString).distinct(),
            )
        }
    }

    fun refresh() {
        request { token ->
            accept(api.request("trade/spotFavorites", null, true, token), token)
        }
    }

    fun toggle(pair: String) {
        request(true) { token ->
            val normalized = pair.trim().uppercase().replace(Regex("[/\\-\\s]"), "_")
            // The direction comes from the locally held list: a pair already present is sent with
            // favorite false.
            val wanted = normalized !in state.value.pairs
            try {
                accept(
                    api.request(
                        "trade/spotFavorites/set",
                        JSONObject().put("pair", normalized).put("favorite", wanted),
                        true,
                        token,
                    ),
                    token,
                )
            } catch (error: CancellationException) {
                // Cancellation propagates untouched, so no resync request is made.
                throw error
            } catch (error: Exception) {
                // If the token is no longer current, the resync is skipped and only the error
                // propagates.
                if (!current(token)) throw error
                // Resync the list from the server before reporting the failure.
                try {
                    accept(
                        api.request("trade/spotFavorites", null, true, token),
                        token,
                    )
                } catch (_: Exception) {}
                throw error
            }
        }
    }
}
