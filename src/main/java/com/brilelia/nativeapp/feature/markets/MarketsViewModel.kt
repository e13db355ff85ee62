/*
 * Holds the market list and the open trading pair as two state flows, loading both from the
 * exchange API and merging in live spot prices. Changing the search or quote resets paging and
 * reloads the list, while selecting a market loads its depth and chart side by side. Each loader
 * keeps one job at a time and cancels the previous one first. observeVisibleScreen polls for stale
 * data and applies live ticks until its caller is cancelled.
 */
package com.brilelia.nativeapp.feature.markets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.data.ExchangeApi
import com.brilelia.nativeapp.data.LiveSpotPrices
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.data.withLivePrices
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.feature.spot.liveSpotCandles
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MarketsViewModel(private val api: ExchangeApi = ExchangeApi()) : ViewModel() {
  private val mutableState = MutableStateFlow(MarketsState())
  val state: StateFlow<MarketsState> = mutableState.asStateFlow()
  private val mutablePair = MutableStateFlow(PairState())
  val pair: StateFlow<PairState> = mutablePair.asStateFlow()

  private var listJob: Job? = null
  private var pairJob: Job? = null

  fun search(value: String) {
    // The query is capped at 40 characters. Clearing rows and updatedAt makes the next load start
    // fresh and makes the poll loop treat the list as stale.
    mutableState.update { it.copy(query = value.take(40), rows = emptyList(), page = 0, updatedAt = null) }
    refresh(debounce = true)
  }

  fun quote(value: String) {
    mutableState.update { it.copy(quote = value, rows = emptyList(), page = 0, updatedAt = null) }
    refresh()
  }

  fun refresh(debounce: Boolean = false, loadMore: Boolean = false) {
    listJob?.cancel()
    listJob = viewModelScope.launch {
      // The previous job was already cancelled, so a burst of keystrokes sends one request, for
      // the last query.
      if (debounce) delay(350)
      // State is read after the delay so the newest query and quote are used, and loadMore appends
      // to these rows.
      val request = mutableState.value
      mutableState.update { it.copy(loading = true, error = null) }
      try {
        val page = api.markets(query = request.query, quote = request.quote, page = if (loadMore) request.page + 1 else 1)
        // Rows are merged with the latest live prices, then deduplicated by id, keeping the first
        // copy. For example, rows [a,b] plus a next page [b,c] give [a,b,c].
        mutableState.update { current -> val merged = (if (loadMore) request.rows + page.rows else page.rows).withLivePrices(LiveSpotPrices.prices.value, SpotServerClock.now()); current.copy(loading = false, rows = merged.distinctBy { it.id }, page = page.page, totalPages = page.totalPages, updatedAt = System.currentTimeMillis()) }
      } catch (error: CancellationException) {
        // Rethrowing lets a superseded job end without showing the error message.
        throw error
      } catch (error: Exception) {
        mutableState.update { it.copy(loading = false, error = "Unable to load markets. Check your connection and retry.") }
      }
    }
  }

  fun select(market: Market) {
    mutablePair.value = PairState(market = market)
    refreshPair()
  }

  fun closePair() {
    pairJob?.cancel()
    mutablePair.value = PairState()
  }

  fun interval(value: String) {
    mutablePair.update { it.copy(interval = value, chart = null) }
    refreshPair()
  }

  fun refreshPair() {
    pairJob?.cancel()
    // The interval is taken from this snapshot, so interval() updates the state before calling
    // here.
    val snapshot = mutablePair.value
    val market = snapshot.market ?: return
    pairJob = viewModelScope.launch {
      mutablePair.update { it.copy(loading = true, bookError = null, chartError = null) }
      // Each child catches its own failure, and supervisorScope keeps the book and chart
      // independent.
      supervisorScope {
        val book = launch {
          try { val depth = api.book(market.id); mutablePair.update { current -> current.copy(book = depth) } }
          catch (error: CancellationException) { throw error }
          catch (_: Exception) { mutablePair.update { current -> current.copy(book = null, bookError = "Depth unavailable for this market. Retry shortly.") } }
        }
        val chart = launch {
          try { val series = api.chart(market.symbol, snapshot.interval); mutablePair.update { current -> current.copy(chart = series) } }
          catch (error: CancellationException) { throw error }
          catch (_: Exception) { mutablePair.update { current -> current.copy(chart = null, chartError = "Chart unavailable. Retry shortly.") } }
        }
        joinAll(book, chart)
      }
      // Runs only after both children have finished.
      mutablePair.update { it.copy(loading = false) }
    }
  }

  /**
   * Suspends until the calling coroutine is cancelled. The tick collector runs in the caller's
   * context, so it stops with the caller.
   */
  suspend fun observeVisibleScreen() {
    // Live ticks are applied to the open pair only when observed within -2s..+10s of the server clock.
    val realtime = CoroutineScope(coroutineContext).launch { LiveSpotPrices.prices.collect { prices -> val now = SpotServerClock.now(); mutableState.update { current -> current.copy(rows = current.rows.withLivePrices(prices, now)) }; mutablePair.update { current -> val pairMarket = current.market; val tick = if (pairMarket != null) prices[pairMarket.id] else null; if (pairMarket != null && tick != null && now - tick.observedAt in -2_000..10_000) current.copy(market = pairMarket.copy(price = tick.price), chart = current.chart?.copy(candles = liveSpotCandles(current.chart.candles, current.interval, tick.price, tick.observedAt, now))) else current } } }
    try {
      while (coroutineContext.isActive) {
        if (mutablePair.value.market != null) {
          // While a pair is open, the list is not polled, and the pair reloads each cycle unless a
          // load is still running.
          if (pairJob?.isActive != true) refreshPair()
        } else if (listJob?.isActive != true) {
          val lastUpdate = mutableState.value.updatedAt
          val now = System.currentTimeMillis()
          // Reloads when the list was never loaded, when the last load was 15 s or more ago (for
          // example 15_200 ms), or when updatedAt lies in the future.
          if (lastUpdate == null || now - lastUpdate !in 0..14_999) refresh()
        }
        delay(REFRESH_MS)
      }
    } finally {
      realtime.cancel()
      // Runs on cancellation. It stops the collector and any load in progress, and clears the
      // loading flags so no spinner stays on.
      listJob?.cancel(); pairJob?.cancel()
      mutableState.update { it.copy(loading = false) }; mutablePair.update { it.copy(loading = false) }
    }
  }

  private companion object {
    /**
     * Poll period of the loop, matching the staleness bound of under 15_000 ms.
     */
    const val REFRESH_MS = 15_000L
  }
}
