/*
 * Runs a Forex trading screen: it loads markets, chart history, order rules and account data over
 * HTTP, streams quotes over a socket while the screen is visible, and sends trade writes that are
 * kept on disk until confirmed. All screen data lives in one MutableStateFlow exposed as state,
 * and each load runs in its own single-flight Job. visible(true) opens the socket, starts every
 * load and a one-second polling loop; visible(false) raises revision, cancels loads and drops the
 * socket. Chart and older-history loads capture revision and discard results once it has moved.
 * Writes go submit, then sendOperation, and stay stored per user until a receipt matches or a
 * definitive rejection arrives.
 */
package com.brilelia.nativeapp.feature.forex

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.data.ChartSnapshot
import com.brilelia.nativeapp.data.NativeHttp
import com.brilelia.nativeapp.feature.spot.SpotApi
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.feature.spot.mergeLiveChartHistory
import com.brilelia.nativeapp.feature.spot.spotCandleBucket
import com.brilelia.nativeapp.feature.spot.rows
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class ForexViewModel(application: Application) : AndroidViewModel(application) {
  private val sessions = SessionRepository.get(application)
  private val store = sessions.store
  private val api = SpotApi(store)
  private val prefs = application.getSharedPreferences("forex-display", Context.MODE_PRIVATE)
  /**
   * The set from SharedPreferences is copied with toSet so the instance it returned is never
   * changed later.
   */
  private val mutable = MutableStateFlow(ForexState(favorites = prefs.getStringSet("favorites", emptySet()).orEmpty().toSet()))
  /**
   * Keyed "pair:interval". mutableMapOf keeps insertion order, so loadChart's cap of 12 evicts the
   * earliest inserted key; rewriting an existing key does not move it.
   */
  private val chartCache = mutableMapOf<String, ChartSnapshot>()
  val state: StateFlow<ForexState> = mutable.asStateFlow()
  private var socket: Socket? = null
  private var polling: Job? = null
  private var overviewJob: Job? = null
  private var chartJob: Job? = null
  private var olderJob: Job? = null
  private var rulesJob: Job? = null
  private var accountJob: Job? = null
  private var writeJob: Job? = null
  /**
   * Raised on hide, pair change and interval change; chart and older loads compare their captured
   * value to ignore late results.
   */
  private var revision = 0
  private var visible = false
  /**
   * Server-clock millis at which each load was last started; the polling loop compares them with
   * now.
   */
  private var lastOverview = 0L
  private var lastChart = 0L
  private var lastAccount = 0L
  /**
   * Record requests made while accountJob runs so they can be served after it ends instead of
   * being lost.
   */
  private var moreHistoryRequested = false
  private var accountRefreshRequested = false
  /**
   * The stored write (path, body, userId). While it is non-null, submit refuses new writes.
   */
  private var operation: JSONObject? = null

  init {
    viewModelScope.launch {
      // Runs once per distinct token, including sign-out to null, so account and write jobs of the
      // previous session are cancelled before its data is cleared.
      sessions.session.distinctUntilChangedBy { it?.token }.collect { session ->
        accountJob?.cancel()
        writeJob?.cancel()
        moreHistoryRequested = false
        accountRefreshRequested = false
        // A pending write is kept per user until its result is confirmed.
        operation = session?.let { store.read("forex-operation-${it.userId}")?.takeIf { value -> value.has("path") && value.has("body") && value.optString("userId") == it.userId } }
        mutable.update {
          it.copy(
            signedIn = session != null,
            wallet = emptyList(),
            transfers = emptyList(),
            pending = emptyList(),
            nextCursor = "",
            accountReady = false,
            unresolved = operation != null,
            statusLabel = operation?.let(::operationLabel).orEmpty(),
            notice = null,
          )
        }
        // When hidden, the next visible(true) performs this load instead.
        if (session != null && visible) refreshAccount()
      }
    }
  }

  fun visible(value: Boolean) {
    // Repeated calls are ignored, so a second socket or polling loop is never started.
    if (visible == value) return
    visible = value
    if (value) {
      connect()
      overview()
      chart()
      rules()
      refreshAccount()
      // Each second it sets serverTime and restarts stale loads: with lastOverview at 10_000 and
      // now at 15_001 the gap exceeds 5_000, so overview runs. Account loads go stale after 15 s,
      // charts after 60 s; each load skips itself if already running.
      polling = viewModelScope.launch {
        while (isActive) {
          val now = SpotServerClock.now()
          mutable.update { it.copy(serverTime = now) }
          if (now - lastOverview > 5_000L) overview()
          if (now - lastAccount > 15_000L) refreshAccount(background = true)
          if (now - lastChart > 60_000L) chart(background = true)
          delay(1_000)
        }
      }
    } else {
      // In-flight chart loads now fail their revision check, including in their finally blocks, so
      // the loading flags are cleared here instead.
      revision += 1
      polling?.cancel()
      overviewJob?.cancel(); chartJob?.cancel(); olderJob?.cancel(); rulesJob?.cancel(); mutable.update { it.copy(chartLoading = false, loadingOlder = false) }
      // Listeners are removed first, and the field is nulled so applyTick and joinIfCurrent reject
      // events from the closed socket.
      socket?.off(); socket?.disconnect(); socket?.close(); socket = null
    }
  }

  fun favorite(pair: String) {
    val next = mutable.value.favorites.toMutableSet()
    // add returns false when the pair is already a favorite, which turns the call into a toggle.
    if (!next.add(pair)) next.remove(pair)
    prefs.edit().putStringSet("favorites", next).apply()
    mutable.update { it.copy(favorites = next) }
  }

  fun select(pair: String) {
    // Reselecting the same pair, or a pair absent from the loaded instruments, does nothing.
    if (pair == mutable.value.selected || mutable.value.instruments.none { it.pair == pair }) return
    revision += 1; chartJob?.cancel(); olderJob?.cancel()
    // Any cached snapshot for the new pair and current interval is handed over, or null when none
    // is cached.
    mutable.update { it.chartSelection(pair = pair, cached = chartCache["$pair:${it.interval}"]) }
    // Rules depend on the pair only, so interval changes do not refetch them.
    chart(); rules()
  }

  fun interval(value: String) {
    if (value !in intervals || value == mutable.value.interval) return
    revision += 1; chartJob?.cancel(); olderJob?.cancel()
    mutable.update { it.chartSelection(period = value, cached = chartCache["${it.selected}:$value"]) }
    chart()
  }

  fun refresh() {
    // With a chart already shown, the reload runs in the background and chartLoading is not set.
    overview(); rules(); refreshAccount(); chart(background = mutable.value.chart != null)
  }

  private fun rules() {
    rulesJob?.cancel()
    val pair = mutable.value.selected
    rulesJob = viewModelScope.launch {
      // Up to two tries, 600 ms apart. A result is applied only while the instrument still has
      // this pair; applying it ends the coroutine.
      repeat(2) { attempt ->
        runCatching { forexRules(pair, api.request("forexTrade/instruments/$pair/rules")) }
          .onSuccess { rules -> if (isActive && mutable.value.instrument?.pair == pair) { mutable.update { it.copy(rules = rules) }; return@launch } }
          .onFailure { if (it is CancellationException) throw it }
        if (attempt == 0) delay(600)
      }
      // The error is set only when no rules are held, so rules loaded earlier stay usable.
      if (isActive && mutable.value.instrument?.pair == pair) mutable.update { if (it.rules == null) it.copy(error = "Forex order rules unavailable. Reconnect and try again.") else it }
    }
  }

  fun dismissMessage() { mutable.update { it.copy(notice = null) } }

  fun overview() {
    // Only one overview request at a time. The stamp is set before the request, so a failed load
    // is retried by polling after 5 s.
    if (overviewJob?.isActive == true) return
    lastOverview = SpotServerClock.now()
    overviewJob = viewModelScope.launch {
      runCatching {
        val root = api.request("forexTrade/markets")
        val old = mutable.value.instruments.associateBy { it.pair }
        // Each row is parsed together with the previous instrument of the same pair; rows that
        // parse to null are dropped.
        val rows = root.optJSONArray("data")?.rows()?.mapNotNull { forexInstrument(it, old[it.optString("pair")]) }?.sortedWith(overviewOrder()).orEmpty()
        // An empty list keeps the instruments already shown and only clears marketsLoading.
        if (rows.isEmpty()) { mutable.update { it.copy(marketsLoading = false) }; return@runCatching }
        mutable.update { it.copy(marketsLoading = false, marketsReady = true, instruments = rows) }
        // Joining after the update subscribes every pairId in the new list, including newly listed
        // pairs.
        join()
      }
        .onFailure { if (it is CancellationException) throw it; mutable.update { it.copy(marketsLoading = false, marketsReady = false) } }
    }
  }

  private fun connect() {
    // Everything from "/webapi/" on is cut, so the socket uses the host root.
    val url = URI(NativeHttp.hosted("https://api.tradeapp.example/webapi/v1/").substringBefore("/webapi/"))
    // forceNew gives this socket its own connection manager, so a socket closed in visible(false)
    // does not affect a new one.
    val socket = IO.socket(url, IO.Options().apply { forceNew = true; reconnection = true; timeout = 10_000L; extraHeaders = mapOf("Origin" to listOf("https://tradeapp.example")) })
    // Stored before listeners are attached, so their identity checks match this socket.
    this.socket = socket

    // Applies one quote from the socket this connection opened.
    fun tick(row: JSONObject) {
      // Socket callbacks arrive on the socket library's thread; launching on viewModelScope moves
      // state and field access to the main dispatcher.
      viewModelScope.launch { applyTick(socket, row) }
    }

    socket.apply {
      // Quotes arrive either one per event or as a batch under "quotes"; both take the same path.
      on("forexQuote") { payload -> (payload.firstOrNull() as? JSONObject)?.let { tick(it) } }
      on("forex:quotes") { payload -> (payload.firstOrNull() as? JSONObject)?.optJSONArray("quotes")?.rows()?.forEach { row -> tick(row) } }
      // Every connect, including reconnects, rejoins rooms and refreshes the overview to cover
      // quotes missed while offline.
      on(Socket.EVENT_CONNECT) { viewModelScope.launch { joinIfCurrent(socket) } }
      connect()
    }
  }

  private fun applyTick(sock: Socket, data: JSONObject) {
    // Ticks from a replaced socket, or ones that arrive while hidden, are ignored.
    if (socket !== sock || !visible) return
    val pair = data.optString("pair")
    val item = mutable.value.instruments.firstOrNull { it.pair == pair } ?: return
    if (!item.open) return
    // The tick is wrapped as a markets row marked open and merged over the existing instrument; a
    // null result leaves the row unchanged.
    val updatedItem = forexInstrument(JSONObject().put("pair", pair).put("marketOpen", true).put("data", data), item) ?: return
    mutable.update {
      val changed = it.instruments.map { row -> if (row.pair == pair) updatedItem else row }
      it.copy(instruments = changed)
    }
  }

  private fun joinIfCurrent(sock: Socket) {
    if (socket === sock) {
      join()
      overview()
    }
  }

  /**
   * Does nothing when no socket is open; instruments with a blank pairId are not joined.
   */
  private fun join() { mutable.value.instruments.forEach { if (it.pairId.isNotBlank()) socket?.emit("join", JSONObject().put("pairId", it.pairId)) } }

  private suspend fun readChart(pair: String, interval: String, before: Long? = null): ChartSnapshot {
    val cursor = before?.let { "&before=$it" } ?: ""
    // Pages hold up to 500 candles; before adds a cursor for history earlier than that time.
    return parseForexChart(api.request("trade/spot/chart?pair=$pair&interval=$interval&limit=500$cursor"))
  }

  fun chart(background: Boolean = false) {
    // A call made during a load is dropped, not queued.
    if (chartJob?.isActive == true) return
    val value = mutable.value
    val request = revision
    lastChart = SpotServerClock.now()
    chartJob = viewModelScope.launch { loadChart(background, value, request) }
  }

  private suspend fun loadChart(background: Boolean, before: ForexState, rev: Int) {
    if (!background) mutable.update { it.copy(chartLoading = true) }
    try {
      val chart = readChart(before.selected, before.interval)
      // Results for a pair, interval or visibility that has since changed are discarded.
      if (rev == revision) {
        // Candles already on screen are merged with the fetched ones, using the current bucket of
        // the interval, or 0 when spotCandleBucket returns null.
        val merged = mergeLiveChartHistory(
          mutable.value.chart?.candles.orEmpty(),
          chart.candles,
          spotCandleBucket(before.interval, SpotServerClock.now()) ?: 0L,
        )
        val stored = chart.copy(candles = merged)
        chartCache["${before.selected}:${before.interval}"] = stored
        // For example, storing a 13th key removes the first one inserted, leaving 12.
        while (chartCache.size > 12) chartCache.remove(chartCache.keys.first())
        mutable.update { it.copy(chart = stored, chartError = null) }
      }
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      if (rev == revision) mutable.update { it.copy(chartError = "Price history could not load. Retry.") }
    } finally {
      // Stale loads leave chartLoading to the code that raised revision.
      if (rev == revision) mutable.update { it.copy(chartLoading = false) }
    }
  }

  fun older() {
    val selected = mutable.value.selected
    val interval = mutable.value.interval
    val chart = mutable.value.chart ?: return
    // The earliest candle's time is the paging cursor.
    val before = chart.candles.firstOrNull()?.time ?: return
    // Paging stops when the server reports no more stored history or the chart holds 5_000
    // candles.
    if (olderJob?.isActive == true || !chart.hasMoreStored || chart.candles.size >= 5_000) return
    val request = revision
    olderJob = viewModelScope.launch {
      mutable.update { it.copy(loadingOlder = true, historyError = null) }
      try {
        runCatching {
          val older = readChart(selected, interval, before)
          if (request == revision) mutable.update {
            // Only candles strictly before the cursor are kept: with before 1000 and fetched times
            // 900, 950 and 1000, only 900 and 950 remain.
            val snapshot = older.candles.filter { candle -> candle.time < before }
            // After deduplicating by time and sorting, the newest 5_000 are kept. An empty page
            // sets hasMoreStored to false, which stops further paging.
            val current = it.chart?.copy(candles = (snapshot + it.chart.candles).distinctBy { candle -> candle.time }.sortedBy { candle -> candle.time }.takeLast(5_000), hasMoreStored = snapshot.isNotEmpty() && older.hasMoreStored)
            current?.let { merged -> chartCache["${it.selected}:${it.interval}"] = merged }
            it.copy(chart = current)
          }
        }
          .onFailure { if (it is CancellationException) throw it; if (request == revision) mutable.update { it.copy(historyError = "Earlier history could not load. Retry.") } }
      } finally {
        if (request == revision) mutable.update { it.copy(loadingOlder = false) }
      }
    }
  }

  fun refreshAccount(more: Boolean = false, background: Boolean = false) {
    if (accountJob?.isActive == true) {
      // Background refreshes made during a load are dropped; polling retries them later.
      if (more) moreHistoryRequested = true else if (!background) accountRefreshRequested = true
      return
    }
    // A blank cursor means no further pages.
    if (more && mutable.value.nextCursor.isBlank()) return
    val session = sessions.session.value ?: return
    // The token is captured, so all requests of this load use one session; a token change cancels
    // the job from init.
    val token = session.token
    lastAccount = SpotServerClock.now()
    accountJob = viewModelScope.launch {
      // accountLoading shows only on a first foreground full load; accountRefreshing marks full
      // reloads after the account is ready.
      mutable.update { it.copy(accountLoading = !background && !more && !it.accountReady, accountRefreshing = !more && it.accountReady) }
      val cursor = mutable.value.nextCursor
      runCatching {
        val path = if (more) "forexTrade/pendingOrders?cursor=${URLEncoder.encode(cursor, "UTF-8")}&limit=50" else "forexTrade/pendingOrders?limit=50"
        val root = api.request(path, null, true, token)
        val rows = root.optJSONArray("data")?.rows().orEmpty()
        // A page load appends and a full load replaces; optString gives "" when nextCursor is
        // missing, which ends paging.
        mutable.update { it.copy(pending = if (more) it.pending + rows else rows, nextCursor = root.optString("nextCursor")) }
      }
        .onFailure { if (it is CancellationException) throw it }
      // The balance is checked only on full loads, with the Forex wallet and its transfers; a
      // failure clears accountReady, which blocks order.
      if (!more) runCatching { api.request("forexTrade/balance", null, true, token); api.request("forexTrade/wallet", null, true, token) to api.request("forexTrade/wallet/transfers", null, true, token) }
        .onSuccess { (wallet, transfers) -> mutable.update { it.copy(accountReady = true, error = it.error?.takeUnless { error -> error.startsWith("Forex account") }, wallet = wallet.optJSONArray("data")?.rows().orEmpty(), transfers = transfers.optJSONArray("data")?.rows().orEmpty()) } }
        .onFailure { if (it is CancellationException) throw it; mutable.update { state -> state.copy(accountReady = false, error = "Forex account unavailable. Reconnect or sign in again.") } }
      mutable.update { it.copy(accountLoading = false, accountRefreshing = false) }
      // Requests made while this load ran are served once it has finished.
      if (moreHistoryRequested || accountRefreshRequested) viewModelScope.launch {
        accountJob?.join()
        if (moreHistoryRequested) { moreHistoryRequested = false; refreshAccount(more = true) } else if (accountRefreshRequested) { accountRefreshRequested = false; refreshAccount() }
      }
    }
  }

  /**
   * For example, path "order" with pair "EUR_USD", side "buy" and amount "1000" yields "EUR/USD ·
   * buy · 1000".
   */
  private fun operationLabel(op: JSONObject): String { val body = op.getJSONObject("body"); return when { op.optString("path") == "wallet/transfer" -> "Wallet transfer · ${body.optString("amount")}"; op.optString("path") == "pendingOrder/cancel" -> "Cancel pending order"; else -> "${body.optString("pair").replace('_', '/')} · ${body.optString("side")} · ${body.optString("amount")}" } }

  private fun submit(path: String, body: JSONObject) {
    // While a write is stored, even unresolved, new writes are refused until it is confirmed or
    // rejected.
    if (operation != null || writeJob?.isActive == true) return
    val session = sessions.session.value ?: return
    val op = JSONObject().put("path", path).put("body", body).put("userId", session.userId)
    operation = op
    // Saved before sending, so the same request can be resent after a restart or sign-in.
    store.write("forex-operation-${session.userId}", op)
    sendOperation()
  }

  /**
   * Resends the stored body unchanged, with the client ids generated when it was first built.
   */
  fun retryOperation() { if (mutable.value.unresolved) sendOperation() }

  private fun sendOperation() {
    if (writeJob?.isActive == true) return
    val session = sessions.session.value ?: return
    // Only a write that belongs to the signed-in user is sent.
    val op = operation?.takeIf { it.optString("userId") == session.userId } ?: return
    writeJob = viewModelScope.launch {
      mutable.update { it.copy(busy = true, statusLabel = operationLabel(op), error = null) }
      try {
        runCatching {
          val receipt = api.request("forexTrade/${op.getString("path")}", op.getJSONObject("body"), true, session.token)
          // A mismatched receipt throws IllegalArgumentException, which is not an ApiException, so
          // the write stays unresolved.
          require(forexReceiptMatches(op.getString("path"), op.getJSONObject("body"), receipt))
          // If the session changed meanwhile, the stored write is left for that user.
          if (sessions.session.value?.token != session.token) return@runCatching
          store.clear("forex-operation-${session.userId}")
          operation = null
          mutable.update { it.copy(unresolved = false, notice = when (op.optString("path")) { "order" -> "Order executed"; "wallet/transfer" -> "Transfer completed"; "pendingOrder/cancel" -> "Order cancelled"; else -> "Order placed" }, statusLabel = "") }
          refreshAccount()
        }
          .onFailure {
            if (it is CancellationException) throw it
            if (sessions.session.value?.token == session.token) {
              // Only rejections that prove the write did not happen drop the stored request.
              val definitive = (it as? ApiException)?.code in listOf(200, 400, 401, 403, 409, 422, 429)
              if (definitive) { store.clear("forex-operation-${session.userId}"); operation = null }
              mutable.update { current -> current.copy(unresolved = !definitive, error = if (definitive) it.message?.take(200) else "Result unconfirmed. Review orders and balances, then check this same request. Do not place a replacement.") }
            }
          }
      } finally {
        // Busy is reset only for the same session; a session change has already cancelled this
        // job.
        if (sessions.session.value?.token == session.token) mutable.update { it.copy(busy = false) }
      }
    }
  }

  fun order(side: String, type: String, amount: String, trigger: String, limit: String, sl: String, tp: String) {
    val selected = mutable.value.instrument ?: return
    // Orders need a quote that is executable now, a ready account and rules for this pair.
    if (!selected.executable(SpotServerClock.now())) return mutable.update { it.copy(error = "Wait for a current executable quote.") }
    if (!mutable.value.accountReady) return mutable.update { it.copy(error = "Refresh your Forex balance before trading.") }
    val rules = mutable.value.rules?.takeIf { it.pair == selected.pair } ?: return mutable.update { it.copy(error = "Refresh instrument order rules before trading.") }
    // forexOrderDraft throws on invalid input; its message becomes the error.
    val draft = runCatching { forexOrderDraft(side, type, amount, trigger, limit, sl, tp, selected.bid, selected.ask, rules) }.getOrElse { return mutable.update { state -> state.copy(error = it.message ?: "Check your order details.") } }
    // Market orders post to "order", all other types to "pendingOrder".
    submit(if (type == "market") "order" else "pendingOrder", draft.body(selected.pair, UUID.randomUUID().toString()))
  }

  fun transfer(currencyId: String, direction: String, amount: String) {
    // Invalid amounts or directions are ignored without an error.
    if (forexPositive(amount) == null || direction !in listOf("in", "out")) return
    submit("wallet/transfer", JSONObject().put("currencyId", currencyId).put("direction", direction).put("amount", amount).put("clientTransferId", UUID.randomUUID().toString()))
  }

  fun cancel(id: String) {
    // Only ids in the loaded pending list can be cancelled.
    if (mutable.value.pending.none { it.optString("id") == id }) return
    submit("pendingOrder/cancel", JSONObject().put("pendingOrderId", id))
  }

  /**
   * Jobs in viewModelScope are cancelled by the framework; only the socket needs closing here.
   */
  override fun onCleared() { socket?.off(); socket?.disconnect(); socket?.close() }
  /**
   * The only interval values interval() accepts.
   */
  companion object { val intervals: List<String> = listOf("1m", "5m", "15m", "30m", "1h", "4h", "1d", "1w", "1M") }
}
