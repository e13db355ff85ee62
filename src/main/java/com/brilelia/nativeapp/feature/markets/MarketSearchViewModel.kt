/*
 * Keeps a paged, searchable market list and a separate favorites list, each exposed as a state
 * flow that reapplies live spot prices at the current server time when the list or the prices
 * change. Search, quote and paging calls all go through load, which keeps one request job and a
 * generation counter so only the newest request writes results or errors. Favorites come first
 * from cached and held markets, then from paging all markets in their own job.
 */
package com.brilelia.nativeapp.feature.markets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.data.ExchangeApi
import com.brilelia.nativeapp.data.LiveSpotPrices
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.data.withLivePrices
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MarketSearchViewModel(
    private val api: ExchangeApi = ExchangeApi(),
) : ViewModel() {
    /**
     * Holds query, quote, rows and paging before prices are applied.
     */
    private val mutable = MutableStateFlow(MarketSearchState())
    val state = combine(mutable, LiveSpotPrices.prices) { ui, live ->
        ui.copy(rows = ui.rows.withLivePrices(live, SpotServerClock.now()))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MarketSearchState())
    private val savedPairs = MutableStateFlow<List<Market>>(emptyList())
    val favoritePairs = combine(savedPairs, LiveSpotPrices.prices) { rows, live ->
        rows.withLivePrices(live, SpotServerClock.now())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private var job: Job? = null
    private var favoritesJob: Job? = null

    // Bumped on every new request so that responses of superseded requests are ignored.
    private var generation = 0

    fun search(query: String) {
        job?.cancel()
        generation += 1
        // Resets rows and paging but keeps the quote; the query is cut to 40 characters, and the
        // 350 ms debounce lets fast typing cancel earlier jobs before any request is sent.
        mutable.value = MarketSearchState(query.take(40), quote = mutable.value.quote)
        load(false, true)
    }

    fun quote(value: String) {
        job?.cancel()
        generation += 1
        mutable.value = MarketSearchState(query = mutable.value.query, quote = value)
        load(false, false)
    }

    fun load(more: Boolean = false, debounce: Boolean = false) {
        // This snapshot, not the state at response time, supplies the query, quote and next page.
        val ui = mutable.value
        // Returns early when the last page is already loaded, so no request is made for a page
        // that does not exist, and a search still on its way is left to finish.
        if (more && ui.page >= ui.totalPages) {
            return
        }
        job?.cancel()
        // Example: on page 2 of 5, a more load asks for page 3 and writes its rows only if no
        // newer call has bumped generation.
        val revision = ++generation
        job = viewModelScope.launch {
            mutable.update { it.copy(loading = true, error = null) }
            if (debounce) {
                delay(350)
            }
            try {
                val page = api.markets(ui.query, ui.quote, if (more) ui.page + 1 else 1)
                if (revision == generation) {
                    mutable.update {
                        it.copy(
                            rows = (if (more) ui.rows + page.rows else page.rows).distinctBy { row -> row.id },
                            loading = false,
                            page = page.page,
                            totalPages = page.totalPages,
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (revision == generation) {
                    mutable.update { it.copy(loading = false, error = "Unable to load pairs. Retry.") }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Bumping generation keeps any late response from being written.
        generation += 1
        mutable.update { it.copy(loading = false) }
    }

    fun favorites(ids: List<String>, cached: List<Market>) {
        favoritesJob?.cancel()
        // Cached entries come first, so they win over held copies with the same id.
        savedPairs.value = (cached + savedPairs.value)
            .filter { it.symbol in ids }
            .distinctBy { it.id }
        if (savedPairs.value.size == ids.size) {
            return
        }
        // Page through all markets until every requested pair has been found.
        favoritesJob = viewModelScope.launch {
            try {
                var page = 1
                do {
                    val found = api.markets(page = page)
                    savedPairs.value = (savedPairs.value + found.rows.filter { it.symbol in ids }).distinctBy { it.id }
                    page += 1
                } while (savedPairs.value.size < ids.size && page <= found.totalPages)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures keep the pairs found so far.
            }
        }
    }

    fun stopFavorites() {
        // Pairs found so far stay in place.
        favoritesJob?.cancel()
    }
}
