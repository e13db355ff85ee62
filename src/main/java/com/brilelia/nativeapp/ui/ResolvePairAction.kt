/*
 * Reopens a stored recent pair on demand. Each call launches a coroutine that fetches the pair's
 * markets, picks the one whose id matches, and hands it to selectMarket, or else writes an error
 * message. resolvingState blocks a new launch while a run is in progress, and the finally block
 * clears it whatever the outcome.
 */
package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.brilelia.nativeapp.data.ExchangeApi
import com.brilelia.nativeapp.data.Market
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionNaming")
internal class ResolvePairAction(
    private val scope: CoroutineScope,
    private val resolvingState: MutableState<Boolean>,
    private val pair: RecentPair,
    private val resolveErrorState: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val onMarket: (Market) -> Unit,
    private val recentsState: MutableState<List<RecentPair>>,
) : () -> Unit {
    override fun invoke() {
        if (isResolving(resolvingState)) return
        scope.launch {
            setResolving(resolvingState, true)
            // Clears any error left from an earlier attempt before this one starts.
            setResolveError(resolveErrorState, null)
            try {
                // Loads the pair's markets again and opens the one with the stored id.
                val page = ExchangeApi().markets(pair.base, pair.quote)
                // Markets are matched by stored id, not by base and quote, so a missing id shows
                // the unavailable message.
                val market = page.rows.firstOrNull { it.id == pair.id }
                if (market != null) {
                    selectMarket(prefs, onMarket, recentsState, market)
                } else {
                    setResolveError(resolveErrorState, "This pair is no longer available.")
                }
            } catch (error: CancellationException) {
                // The exception is rethrown so that cancellation propagates and is not reported as
                // a failure to open the pair.
                throw error
            } catch (error: Exception) {
                setResolveError(resolveErrorState, "Unable to open pair. Try again.")
            } finally {
                setResolving(resolvingState, false)
            }
        }
    }
}
