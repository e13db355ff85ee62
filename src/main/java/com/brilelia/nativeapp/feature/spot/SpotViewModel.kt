/*
 * Drives a spot trading screen by keeping one SpotState in a StateFlow and rebuilding it whenever
 * the selected pair, the screen's visibility or the signed-in session changes. Each such change
 * bumps a generation counter. Every asynchronous result (HTTP replies, socket events, timers)
 * captures that counter as a revision and is applied only if it still matches, so late answers for
 * an old market or customer are dropped. select loads pair details over HTTP, then opens a
 * Socket.IO connection whose events update the book, trades, reference price and chart, and
 * trigger account rereads that a mutex keeps one at a time. Orders go out over the socket with a
 * request id and are settled by an acknowledgement event or a 15-second timer.
 */
package com.brilelia.nativeapp.feature.spot

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.data.ExchangeApi
import com.brilelia.nativeapp.data.LiveSpotPrices
import com.brilelia.nativeapp.data.NativeHttp
import com.brilelia.nativeapp.data.withLivePrices
import io.socket.client.IO
import io.socket.client.Socket
import java.math.BigDecimal
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * As an AndroidViewModel, the socket, jobs and state outlive a single screen instance until
 * onCleared runs.
 */
class SpotViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val store = sessions.store
    internal val publicApi = ExchangeApi()
    /**
     * api sends session-aware requests through the stored session; publicApi serves markets and
     * charts without a token.
     */
    internal val api = SpotApi(store)
    /**
     * Before the session flow first emits, signed-in status comes from whether a session is
     * stored.
     */
    internal val mutable = MutableStateFlow(
        SpotState(signedIn = store.read("session") != null)
    )
    val state = mutable.asStateFlow()
    /**
     * There is at most one live connection at a time. Event handlers compare against this field by
     * identity, so events from a replaced instance are ignored.
     */
    internal var socket: Socket? = null
    /**
     * Incremented on every selection, on hiding and on each session change; coroutines capture it
     * as a revision and compare before writing state.
     */
    internal var generation = 0
    /**
     * Changed only through visible(); it gates reloads after a session change and follow-up
     * account reads.
     */
    internal var visible = false
    private var selectionJob: Job? = null
    private var searchJob: Job? = null
    private var refreshJob: Job? = null
    private var startupJob: Job? = null
    private var historyJob: Job? = null
    private var livePricesJob: Job? = null
    /**
     * Watches the order currently awaiting acknowledgement; it is cancelled when an
     * acknowledgement arrives, on a session change, or when a new order is submitted.
     */
    internal var timeout: Job? = null
    /**
     * Order ids whose cancel request is in flight; add returns false for a duplicate, so a second
     * tap on the same order does nothing.
     */
    internal val cancellations = mutableSetOf<String>()
    /**
     * Each notice gets a fresh id, so dismissNotice removes exactly one entry even when titles
     * repeat.
     */
    private var noticeSerial = 0L
    /**
     * Captured as BASE/QUOTE at submit time, so acknowledgement texts name the pair the order was
     * placed on even if the selection has moved since.
     */
    private var pendingPairLabel = ""
    /**
     * Set when account() is called while another read holds the mutex; the holder then runs one
     * more read when it finishes.
     */
    private var accountRefreshRequested = false
    private val accountMutex = Mutex()
    /**
     * Reset whenever the market or customer changes, so fills seen in an earlier order snapshot
     * are not announced against new data.
     */
    internal val fillTracker = SpotFillTracker()

    init {
        viewModelScope.launch {
            // Only a change of token resets the screen; re-emissions carrying the same token pass
            // through unnoticed.
            sessions.session
                .distinctUntilChangedBy { it?.token }
                .collect { session ->
                    // The timeout, cancellations, fill tracking and account data belong to the
                    // previous customer, so they are dropped before anything reloads.
                    timeout?.cancel()
                    cancellations.clear()
                    fillTracker.reset()
                    mutable.update {
                        it.copy(
                            signedIn = session != null,
                            orders = null,
                            balances = null,
                            fees = null,
                            pending = null,
                            uncertain = false,
                            error = null
                        )
                    }
                    // The old socket carried the previous customer's cookie, so it is torn down
                    // before the generation bump invalidates its pending handlers.
                    disconnect()
                    generation += 1
                    // Only a visible screen reloads now; a hidden one reloads on its next
                    // visible(true), which calls select.
                    if (visible) select(mutable.value.symbol, force = true)
                }
        }
    }

    /**
     * Showing the screen starts collecting shared live prices and selects the current symbol
     * without force, so an already connected pair is not reloaded. Hiding it cancels every related
     * job, bumps the generation so in-flight results are discarded, and closes the socket. A
     * repeated call with the same value returns at once, so at most one price collector runs.
     */
    fun visible(value: Boolean) {
        if (visible == value) return
        visible = value
        if (value) {
            livePricesJob = viewModelScope.launch {
                LiveSpotPrices.prices.collect(SpotLivePriceCollector(this@SpotViewModel))
            }
            select(mutable.value.symbol, force = false)
        } else {
            livePricesJob?.cancel()
            startupJob?.cancel()
            // The bump comes before the cancellations, so any result that lands in between is
            // already stale.
            generation += 1
            selectionJob?.cancel()
            refreshJob?.cancel()
            historyJob?.cancel()
            fillTracker.reset()
            disconnect()
        }
    }

    /**
     * The symbol must be two uppercase alphanumeric parts joined by an underscore: "BTC_USDT"
     * passes, while "btc-usdt" returns silently. Without force, reselecting the current symbol
     * while it is loading or connected does nothing. Otherwise the old market's jobs and socket
     * are dropped, a new revision starts, and the pair is loaded before the socket, refresh loop,
     * account and markets reads begin.
     */
    fun select(symbol: String, force: Boolean = false) {
        if (!Regex("[A-Z0-9]+_[A-Z0-9]+").matches(symbol)) return
        if (!force && symbol == mutable.value.symbol && (selectionJob?.isActive == true || socket?.connected() == true)) return
        selectionJob?.cancel()
        refreshJob?.cancel()
        historyJob?.cancel()
        fillTracker.reset()
        disconnect()
        val revision = ++generation
        val current = mutable.value
        // A fresh SpotState clears the pair, book, trades, chart, orders and balances of the old
        // market. It keeps the market list, sign-in status, any pending or uncertain order,
        // notices and message across the switch.
        mutable.value = SpotState(
            symbol = symbol,
            markets = current.markets,
            accountLoading = current.signedIn,
            signedIn = current.signedIn,
            pending = current.pending,
            uncertain = current.uncertain,
            notices = current.notices,
            message = current.message
        )
        // The startup watchdog starts before the pair request, so its 10-second budget covers the
        // whole bootstrap.
        watchStartup(revision)
        selectionJob = viewModelScope.launch {
            try {
                val response = api.request("trade/checkPair?pair=$symbol&bootstrap=1")
                val market = response.getJSONObject("Message")
                // A blank id makes require throw, which falls into the generic catch and shows the
                // retry error.
                require(market.optString("id").isNotBlank())
                // Checked after the network call, because another selection or a hide may have
                // happened while it ran.
                if (revision != generation) return@launch
                mutable.update { it.copy(pair = market, loading = false) }
                connect(revision)
                // The refresh loop is launched on viewModelScope rather than as a child, so it is
                // held in refreshJob and cancelled separately. The account and market reads below
                // are children of selectionJob and end with it.
                refreshJob = viewModelScope.launch { selectLoop(revision, this) }
                launch { account(revision) }
                launch { fetchMarkets(revision) }
            } catch (error: CancellationException) {
                // Cancellation from a newer selection is rethrown so it ends the coroutine instead
                // of showing an error.
                throw error
            } catch (_: Exception) {
                if (revision == generation) mutable.update {
                    it.copy(loading = false, error = "Market details are temporarily unavailable. Retry.")
                }
            }
        }
    }

    /**
     * Each call cancels the previous one, so only a query left unchanged for 300 ms reaches the
     * network. The query is capped at 40 characters, and the returned rows are combined with the
     * current live prices at the server clock's time.
     */
    fun searchMarkets(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                delay(300)
                val snapshot = publicApi.markets(query.take(40))
                val now = SpotServerClock.now()
                val current = LiveSpotPrices.prices.value
                mutable.update {
                    it.copy(markets = snapshot.rows.withLivePrices(current, now))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // On failure the previous market list stays and only a message is set.
                mutable.update { it.copy(message = "Market search unavailable. Retry.") }
            }
        }
    }

    /**
     * Clears the old interval's candles and history flags at once. The reload is not held in
     * historyJob; a stale one is dropped by the interval check inside chart.
     */
    fun interval(value: String) {
        historyJob?.cancel()
        mutable.update { it.copy(chart = null, interval = value, historyLoading = false, historyError = null) }
        viewModelScope.launch { chart(generation) }
    }

    /**
     * Reads the symbol and interval once at the start, fetches candles for them, then merges the
     * result with candles already on screen, including ones built from live reference prices.
     * Fetch failures and merge failures both set chartError, but only for the current generation.
     */
    internal suspend fun chart(revision: Int) {
        val requested = mutable.value
        val snapshot = try {
            publicApi.chart(requested.symbol, requested.interval)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (revision == generation) {
                mutable.update { it.copy(chartError = "Chart unavailable. Retry.") }
            }
            return
        }
        try {
            // Dropped if the selection or interval changed while the fetch ran, so candles of
            // another interval never mix into the chart.
            if (revision != generation || mutable.value.interval != requested.interval) return
            mutable.update { current ->
                val currentChart = current.chart
                // These are shown candles older than the first fetched one, for example pages
                // added by olderHistory. Example: shown times 400, 700, 1000 and a fetch starting
                // at 1000 leave 400 and 700. If any remain, the current chart's hasMoreStored is
                // kept. An empty fetch gives the bound Long.MIN_VALUE, so nothing counts as older.
                val olderThanFetch = currentChart?.candles.orEmpty().filter { candle ->
                    candle.time < (snapshot.candles.firstOrNull()?.time ?: Long.MIN_VALUE)
                }
                // The bucket start for the present server time is passed along; when
                // spotCandleBucket returns null, Long.MIN_VALUE is used instead.
                val candles = mergeLiveChartHistory(
                    currentChart?.candles.orEmpty(),
                    snapshot.candles,
                    spotCandleBucket(requested.interval, SpotServerClock.now()) ?: Long.MIN_VALUE
                )
                current.copy(
                    chart = snapshot.copy(
                        candles = candles,
                        hasMoreStored = if (olderThanFetch.isNotEmpty()) currentChart?.hasMoreStored == true else snapshot.hasMoreStored
                    ),
                    chartError = null
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (revision == generation) {
                mutable.update {
                    it.copy(chartError = "Chart unavailable. Retry.")
                }
            }
        }
    }

    /**
     * Pages backward from the oldest shown candle. It returns early when there is no chart or no
     * candles, a page is already loading, the server reported no more stored history, or 5,000
     * candles are already held.
     */
    fun olderHistory() {
        val pinned = mutable.value
        val pinnedChart = pinned.chart ?: return
        val oldest = pinnedChart.candles.firstOrNull()?.time ?: return
        if (historyJob?.isActive == true) return
        if (!pinnedChart.hasMoreStored || pinnedChart.candles.size >= 5_000) return
        // The revision and the pinned interval are both checked before writing, since either can
        // change during the request.
        val revision = generation
        historyJob = viewModelScope.launch {
            mutable.update { it.copy(historyLoading = true, historyError = null) }
            try {
                val older = publicApi.chart(pinned.symbol, pinned.interval, oldest)
                if (revision == generation && mutable.value.interval == pinned.interval) {
                    mutable.update { current ->
                        val earlier = older.candles.filter { it.time < oldest }
                        // Only candles strictly older than the previous oldest are added, and
                        // duplicate times keep their first occurrence. takeLast keeps the newest
                        // 5,000. Example: 4,900 shown plus 300 earlier gives 5,200, so the 200
                        // oldest are dropped and hasMoreStored becomes false because the merged
                        // size is not below 5,000.
                        val merged = (earlier + current.chart?.candles.orEmpty())
                            .distinctBy { it.time }
                            .sortedBy { it.time }
                            .takeLast(5_000)
                        current.copy(
                            chart = current.chart?.copy(
                                candles = merged,
                                hasMoreStored = earlier.isNotEmpty() && older.hasMoreStored && merged.size < 5_000
                            )
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (revision == generation && mutable.value.interval == pinned.interval) {
                    mutable.update { it.copy(historyError = "Earlier history could not load. Tap to retry.") }
                }
            } finally {
                // Loading is cleared only for the same revision and interval; otherwise the flag
                // belongs to the newer state.
                if (revision == generation && mutable.value.interval == pinned.interval) {
                    mutable.update { it.copy(historyLoading = false) }
                }
            }
        }
    }

    /**
     * A book is accepted only for the current revision and pair, with a positive timestamp no more
     * than 2 s ahead of the server clock and no older than the book on screen. Example: shown ts
     * 5000 makes incoming 4999 dropped and 5000 accepted.
     */
    internal fun applyBook(data: JSONObject, revision: Int) {
        val current = mutable.value
        val timestamp = data.optLong("ts")
        if (
            revision == generation
            && data.optString("pairId") == current.pairId
            && timestamp > 0
            && timestamp <= SpotServerClock.now() + 2_000
            && timestamp >= (current.book?.optLong("ts") ?: 0L)
        ) {
            mutable.update { it.copy(book = data) }
        }
    }

    suspend fun refresh(revision: Int = generation) {
        // supervisorScope keeps one failing child from cancelling the others, and the call returns
        // only after all of them finish.
        supervisorScope {
            val snapshot = mutable.value
            // A blank pair id means no market has loaded yet, so there is nothing to refresh.
            if (snapshot.pairId.isBlank()) return@supervisorScope
            launch {
                try {
                    val market = api.request("trade/checkPair?pair=${snapshot.symbol}&bootstrap=1")
                        .getJSONObject("Message")
                    // The pair is replaced only when the server still describes the same pair id
                    // as the snapshot.
                    if (revision == generation && market.optString("id") == snapshot.pairId) {
                        mutable.update { it.copy(pair = market) }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (revision == generation) {
                        mutable.update {
                            it.copy(error = "Market details are temporarily unavailable. Retry.")
                        }
                    }
                }
            }
            launch { refreshSnapshot(snapshot, revision) }
            launch { chart(revision) }
            if (snapshot.signedIn) launch { account(revision) }
        }
    }

    /**
     * Needs a stored session and a draft for the current pair. After the request it checks again
     * that the generation, the session token and the draft's match against the response are
     * unchanged. Any mismatch throws with the require message, so the caller asks for a new
     * preview.
     */
    internal suspend fun preview(draft: SpotPreviewDraft): JSONObject {
        val revision = generation
        val session = store.read("session")
        val token = session?.optString("sessionToken")
            ?: throw IllegalStateException("Sign in to preview fees")
        require(draft.pairId == mutable.value.pairId) { "Market changed. Preview again." }
        val response = api.request("trade/spot/preview", draft.body(), true, token)
        val current = store.read("session")
        require(
            revision == generation
                && current?.optString("sessionToken") == token
                && draft.matches(response)
        ) { "Account or order changed. Preview again." }
        return response
    }

    /**
     * Replaces any earlier watchdog. Guests get none, so only signed-in loads can end with the
     * connection error.
     */
    private fun watchStartup(revision: Int) {
        startupJob?.cancel()
        if (!mutable.value.signedIn) return
        startupJob = viewModelScope.launch {
            // Waits for the connection, balances, first-trade status and book to settle; a
            // timeout keeps an existing error and adds one only when none is set.
            if (withTimeoutOrNull(10_000) { awaitStartupCompleted() } == null && revision == generation) {
                mutable.update {
                    it.copy(accountLoading = false, error = it.error ?: "Couldn’t finish connecting. Please retry.")
                }
            }
        }
    }

    /**
     * With no pair loaded, this falls back to a forced select. Otherwise it clears the error,
     * restarts the watchdog, reconnects when the socket is down and the screen is visible, and
     * refreshes in the background.
     */
    fun refreshNow() {
        if (mutable.value.pairId.isBlank()) {
            select(mutable.value.symbol, force = true)
            return
        }
        mutable.update {
            it.copy(
                accountLoading = it.signedIn,
                error = null
            )
        }
        watchStartup(generation)
        if (socket?.connected() != true && visible && mutable.value.pairId.isNotBlank()) {
            connect(generation)
        }
        viewModelScope.launch { refresh() }
    }

    /**
     * tryLock means a concurrent call does not queue: it only sets the flag, and the running read
     * starts one follow-up afterwards. Example: three socket events during one read lead to
     * exactly one extra read.
     */
    internal suspend fun account(revision: Int) {
        if (!accountMutex.tryLock()) {
            accountRefreshRequested = true
            return
        }
        accountRefreshRequested = false
        try {
            accountRead(revision)
        } finally {
            accountMutex.unlock()
            if (accountRefreshRequested && visible) {
                // The follow-up uses the generation at that moment, because the finished read's
                // revision may already be stale.
                viewModelScope.launch { account(generation) }
            }
        }
    }

    /**
     * Orders, then balances, are read with the token captured at the start. Both results are
     * dropped if the stored token changed meanwhile. Both must name the requested pair and the
     * session's user, otherwise require sends them to the generic error path.
     */
    private suspend fun accountRead(revision: Int) {
        val pair = mutable.value.pairId
        val session = store.read("session") ?: return
        val accountToken = session.optString("sessionToken")
        try {
            val orders = api.request("trade/spot/orders?pairId=$pair", null, true, accountToken)
            val balances = api.request("trade/spot/balances?pairId=$pair", null, true, accountToken)
            val currentSession = store.read("session")
            if (currentSession?.optString("sessionToken") != accountToken) return
            require(
                orders.optString("pairId") == pair
                    && balances.optString("pairId") == pair
                    && orders.optString("userId") == session.optString("userId")
                    && balances.optString("userId") == orders.optString("userId")
            )
            if (
                revision == generation
                && orders.optLong("snapshotAt") >= (mutable.value.orders?.optLong("snapshotAt") ?: 0L)
            ) {
                // Fills are announced only from a snapshot at least as new as the orders on
                // screen.
                fillTracker.observe(orders).forEach { fill ->
                    notice(
                        if (fill.complete) "Order executed" else "Order partially executed",
                        "${fill.pair.replace('_', '/')} · ${fill.side} · ${fill.quantity.stripTrailingZeros().toPlainString()}",
                        error = false
                    )
                }
            }
            if (revision == generation) {
                mutable.update {
                    it.copy(
                        orders = if (orders.optLong("snapshotAt") >= (it.orders?.optLong("snapshotAt") ?: 0L)) orders else it.orders,
                        balances = if (balances.optLong("balanceAt") >= (it.balances?.optLong("balanceAt") ?: 0L)) balances else it.balances,
                        accountLoading = false,
                        error = null
                    )
                }
            }
            // A declaration failure keeps the orders and balances just read. It sets the
            // requirement to null as unknown and shows an ApiException's message as it stands.
            try {
                val required = api.request("wallet/deposit-declaration/spot", null, true, accountToken)
                    .getJSONObject("data")
                    .getBoolean("required")
                if (revision == generation && store.read("session")?.optString("sessionToken") == accountToken) {
                    mutable.update { it.copy(declarationRequired = required) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (revision == generation && store.read("session")?.optString("sessionToken") == accountToken) {
                    mutable.update {
                        it.copy(
                            declarationRequired = null,
                            error = if (error is ApiException) error.message else "First-trade verification unavailable. Retry."
                        )
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (revision == generation) {
                val currentSession = store.read("session")
                if (currentSession?.optString("sessionToken") == accountToken) {
                    // A 401 for the still-current token signs the customer out. Other errors clear
                    // balances and ask for a retry before trading.
                    if ((error as? ApiException)?.code == 401) expired()
                    else mutable.update {
                        it.copy(
                            balances = null,
                            accountLoading = false,
                            error = "Account data unavailable. Retry before trading."
                        )
                    }
                }
            }
            // Skips the fee read after a failed account read.
            return
        }
        // Fees are read last, only after orders and balances succeeded, with the same token check.
        try {
            val fees = api.request("user/platform-fees/spot?pairId=$pair", null, true, accountToken)
                .optJSONObject("data")
            if (revision == generation && store.read("session")?.optString("sessionToken") == accountToken) {
                mutable.update { it.copy(fees = fees) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Fees are optional; the previous value stays.
        }
    }

    /**
     * off() removes every listener first, so the teardown's own disconnect event does not reach
     * the handlers.
     */
    private fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    private fun connect(revision: Int) {
        disconnect()
        // The socket origin is the hosted API base cut off before its API path.
        val origin = NativeHttp.hosted("https://api.exchange.example/webapi/v1/").substringBefore("/webapi/")
        val session = store.read("session")
        val headers = mutableMapOf("Origin" to listOf("https://exchange.example"))
        session?.optString("sessionToken")?.takeIf { it.isNotBlank() }?.let {
            // The cookie name gets the __Host- prefix only for an https origin, as that prefix
            // requires a secure connection; guests send no cookie.
            headers["Cookie"] = listOf("${if (origin.startsWith("https")) "__Host-" else ""}gabbar-customer-session=$it")
        }
        val options = IO.Options().apply {
            // forceNew gives each connection its own manager instead of reusing a cached one for
            // the same origin.
            forceNew = true
            reconnection = true
            timeout = 10_000L
            extraHeaders = headers
        }
        val instance = IO.socket(URI(origin), options)
        socket = instance
        // With reconnection on, this runs after every reconnect, so the pair is joined again and
        // account data is reread after each gap.
        instance.on(Socket.EVENT_CONNECT) {
            viewModelScope.launch { joinTrading(revision, instance, session) }
        }
        instance.on(Socket.EVENT_DISCONNECT) {
            viewModelScope.launch {
                if (revision == generation) {
                    mutable.update { it.copy(accountLive = false) }
                    markConnectionInterrupted(revision)
                }
            }
        }
        instance.on(Socket.EVENT_CONNECT_ERROR) {
            viewModelScope.launch {
                // Unlike the disconnect handler, this also checks that the instance is still the
                // current socket.
                if (revision == generation && socket === instance) {
                    mutable.update { it.copy(accountLive = false) }
                    markConnectionUnavailable(revision, instance)
                }
            }
        }

        // Passes the event payload on while this connection is still the current one;
        // payloads that are not objects are dropped unless an empty one is allowed.
        fun event(name: String, allowEmpty: Boolean = false, handler: (JSONObject) -> Unit) {
            instance.on(name) { args ->
                val data = args.firstOrNull() as? JSONObject
                    ?: if (allowEmpty) JSONObject() else return@on
                // Socket callbacks run off the main thread; relaunching on viewModelScope moves
                // state changes to it and rechecks the revision and instance there.
                viewModelScope.launch {
                    if (revision == generation && socket === instance) handler(data)
                }
            }
        }

        // A guest's join opens the market feed only; a signed-in viewer's also opens the account
        // feed.
        event("joined") { response ->
            if (response.optString("userId") == (session?.optString("userId") ?: "guest")) {
                // A join counts only when the echoed userId matches the session's user, or "guest"
                // without a session.
                mutable.update { it.copy(connected = true, accountLive = session != null, message = null) }
                if (session != null) viewModelScope.launch { account(revision) }
            }
        }
        event("spot:book") { applyBook(it, revision) }
        event("spot:reference") { data ->
            val observedAt = data.optLong("observedAt")
            // A reference price is accepted for the current pair with a positive price, observed
            // between 2 s ahead and 10 s old by the server clock, and no older than the current
            // one. Example: now 100,000 and observedAt 89,000 give age 11,000, which is dropped.
            // An accepted price also updates the chart's live candles.
            if (data.optString("pairId") == mutable.value.pairId && data.money("price").signum() > 0) {
                val age = SpotServerClock.now() - observedAt
                if (
                    age in -2_000L..10_000L
                    && observedAt >= (mutable.value.reference?.optLong("observedAt") ?: 0L)
                ) {
                    mutable.update { current ->
                        current.copy(
                            reference = data,
                            chart = current.chart?.let { chart ->
                                chart.copy(
                                    candles = liveSpotCandles(
                                        chart.candles,
                                        current.interval,
                                        data.money("price"),
                                        observedAt,
                                        SpotServerClock.now()
                                    )
                                )
                            }
                        )
                    }
                }
            }
        }
        event("spot:trades") { data ->
            if (data.optString("pairId") == mutable.value.pairId) {
                val incoming = data.optJSONArray("trades")?.rows() ?: emptyList()
                // A snapshot replaces the list; otherwise incoming trades go in front. Duplicates
                // are removed by id, falling back to the full JSON text, so the incoming copy
                // wins, and the newest 40 are kept.
                mutable.update { current ->
                    val combined = if (data.optBoolean("snapshot")) incoming else incoming + current.trades
                    current.copy(trades = combined.distinctBy { it.optString("id", it.toString()) }.take(40))
                }
            }
        }
        // Order and balance events carry no state applied here; they trigger an account reread.
        // Guests ignore them, and so do events for another pair unless they carry an order id.
        listOf("spot:order", "spot:balance").forEach { name ->
            event(name) { payload ->
                if (session == null) return@event
                if (
                    payload.optString("pairId") != mutable.value.pairId
                    && payload.optString("orderId").isBlank()
                ) return@event
                viewModelScope.launch { account(revision) }
            }
        }
        listOf("spot:ack", "createResponse").forEach { name ->
            event(name) { response ->
                if (response.optString("action") == "cancel") return@event
                // Cancel acknowledgements and events arriving with no pending order are ignored; a
                // present but different requestId or pair is ignored too.
                val pending = mutable.value.pending ?: return@event
                if (response.has("requestId") && response.optString("requestId") != pending) return@event
                if (response.has("pair") && response.optString("pair") != mutable.value.pairId) return@event
                // Any of success true, status true or status 1 counts as acceptance.
                val accepted = response.optBoolean("success")
                    || response.optBoolean("status")
                    || response.optInt("status") == 1
                // An acceptance must carry the matching requestId. A rejection without one still
                // settles the pending order.
                if (accepted && response.optString("requestId") != pending) return@event
                timeout?.cancel()
                if (accepted) {
                    val filled = response.money("filledQty")
                    val acknowledged = fillTracker.acknowledge(response.optString("orderId"), filled)
                    // A zero fill always gets a notice; a fill is announced here only when
                    // fillTracker.acknowledge returns true.
                    if (filled.signum() == 0 || acknowledged) {
                        // Example: filledQty 0.5 with remainder 0.2 gives "Order partially
                        // executed"; remainder 0 gives "Order executed".
                        val title = when {
                            filled.signum() <= 0 -> "Order placed"
                            response.money("remainder").signum() > 0 -> "Order partially executed"
                            else -> "Order executed"
                        }
                        val label = pendingPairLabel.ifBlank { "${mutable.value.base}/${mutable.value.quote}" }
                        // The filled quantity is shown in the base asset taken from the captured
                        // label: "BTC/USDT" gives "BTC".
                        val detail = if (filled.signum() > 0) {
                            " · Filled ${filled.stripTrailingZeros().toPlainString()} " +
                                pendingPairLabel.substringBefore('/').ifBlank { mutable.value.base }
                        } else {
                            " · Waiting for a match"
                        }
                        notice(title, label + detail)
                    }
                } else {
                    notice(
                        "Order not placed",
                        response.optString("msg").ifBlank { "Please review your order and try again." },
                        error = true
                    )
                }
                // successfulSubmission only grows on acceptance, so observers can react to each
                // accepted order.
                mutable.update {
                    it.copy(
                        pending = null,
                        uncertain = false,
                        successfulSubmission = it.successfulSubmission + if (accepted) 1 else 0,
                        message = response.optString("msg").ifBlank { if (accepted) "Order placed" else "Order rejected" }
                    )
                }
                // Any settled acknowledgement is followed by a reread, so the orders and balances
                // reflect the result.
                viewModelScope.launch { account(revision) }
            }
        }
        event("spot:session-expired", allowEmpty = true) {
            // Expires only if the stored token is still the one this socket joined with, so a late
            // event from an earlier login cannot sign out a newer one.
            if (store.read("session")?.optString("sessionToken") == session?.optString("sessionToken")) expired()
        }
        event("spot:auth-unavailable") {
            mutable.update {
                it.copy(
                    accountLive = false,
                    error = "Session verification temporarily unavailable."
                )
            }
        }
        instance.connect()
    }

    /**
     * Clears the stored session and all account data, but selects nothing again; callers choose
     * whether to reload.
     */
    private fun expired() {
        store.clear("session")
        disconnect()
        mutable.update {
            it.copy(
                orders = null,
                balances = null,
                signedIn = false,
                declarationRequired = null,
                accountLive = false,
                message = "Session expired. Login to Trade."
            )
        }
    }

    /**
     * The sign-out message replaces expired's, and a visible screen reloads the market as a guest.
     */
    fun signOut() {
        expired()
        mutable.update { it.copy(message = "Signed out of this app.") }
        if (visible) select(mutable.value.symbol, force = true)
    }
    /**
     * On success the requirement is marked as met and the account is reread for the current
     * generation.
     */
    fun saveDeclaration(experience: String, purpose: String, risk: Boolean, confirmed: Boolean) {
        viewModelScope.launch {
            try {
                api.request("wallet/deposit-declaration/spot", JSONObject().put("experience", experience).put("purpose", purpose).put("riskAcknowledged", risk).put("confirmed", confirmed), true)
                mutable.update { it.copy(declarationRequired = false, message = null) }
                account(generation)
            } catch (error: Exception) {
                mutable.update { it.copy(message = if (error is ApiException) error.message else "Could not save first-trade answers. Retry.") }
            }
        }
    }

    fun clearMessage() {
        mutable.update { it.copy(message = null) }
    }

    /**
     * Clears the uncertain order. The timer may still be running, but it only acts while pending
     * equals its own request id.
     */
    fun reviewedUncertain() {
        mutable.update {
            it.copy(
                pending = null,
                uncertain = false
            )
        }
    }

    /**
     * A blocked state sets a message and notice and starts a refresh instead of sending.
     * Unparseable numbers become zero and are left to ticket validation. Market orders take their
     * price from the reference. A valid ticket is emitted over the socket and guarded by a
     * 15-second timer.
     */
    fun submit(side: String, type: String, price: String, amount: String, total: String, stop: String, acceptedPricing: String) {
        val current = mutable.value
        spotSubmissionBlock(current, SpotServerClock.now())?.let { blocked ->
            mutable.update { it.copy(message = blocked) }
            notice("Order not placed", blocked, error = true)
            refreshNow()
            return
        }
        val entered = price.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val referenceOrder = type == "market"
        val effectivePrice = if (referenceOrder) spotMarketReferencePrice(current, side) else entered
        val quantity = amount.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val grossTotal = total.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val stopValue = stop.toBigDecimalOrNull() ?: BigDecimal.ZERO
        spotTicketError(current, side, type, effectivePrice, quantity, grossTotal, stopValue)?.let { error ->
            mutable.update { it.copy(message = error) }
            notice("Check your order", error, error = true)
            return
        }
        pendingPairLabel = "${current.base}/${current.quote}"
        // The random request id ties the acknowledgement and the timer to this order.
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject().put("requestId", requestId).put("pair", current.pairId).put("type", side).put("orderType", type)
        val session = store.read("session")
        payload.put("userId", session?.optString("userId"))
        payload.put("price", effectivePrice.toPlainString())
        payload.put("amount", quantity.toPlainString())
        // The raw stop text is sent only for stop orders; all others send "0".
        payload.put("stopPrice", if (type == "stop") stop else "0")
        if (side == "buy" && type == "market") payload.put("quoteBudget", grossTotal.toPlainString())
        // Non-blank acceptedPricing must be JSON object text, or the JSONObject constructor
        // throws.
        if (side == "buy" && acceptedPricing.isNotBlank()) payload.put("buyPricingAcceptance", JSONObject(acceptedPricing))
        mutable.update { it.copy(pending = requestId, message = "Placing…") }
        // With no socket, nothing is emitted, and the timer later marks the order uncertain.
        socket?.emit("createOrder", payload)
        timeout?.cancel()
        // After 15 s without an acknowledgement for this request, the order is marked uncertain
        // and the customer is told to check history rather than resubmit.
        timeout = viewModelScope.launch {
            delay(15_000)
            if (mutable.value.pending == requestId) {
                mutable.update { it.copy(uncertain = true, message = "Order status unknown. Check order history; do not resubmit automatically.") }
                notice(
                    "Checking order status",
                    "Check order history before trying again. Confirmation is delayed.",
                    error = true
                )
            }
        }
    }

    fun cancel(orderId: String) {
        viewModelScope.launch {
            // Duplicate taps are ignored while a request is in flight; the id is removed in
            // finally, so a later retry is possible.
            if (!cancellations.add(orderId)) return@launch
            try {
                api.request("trade/cancelOrder", JSONObject().put("orderId", orderId), true)
                notice(
                    "Cancellation requested",
                    "Refreshing your order status.",
                    error = false
                )
                mutable.update { it.copy(message = "Order cancellation initiated. Refreshing status.") }
                account(generation)
            } catch (error: Exception) {
                val message = if (error is ApiException) error.message.orEmpty() else "Cancellation status unknown. Refresh orders before retrying."
                mutable.update { it.copy(message = message) }
                notice("Check cancellation status", message, error = true)
            } finally {
                cancellations.remove(orderId)
            }
        }
    }

    /**
     * Only the 12 newest notices are kept: the 13th drops the oldest.
     */
    private fun notice(title: String, body: String, error: Boolean = false) {
        val item = SpotNotice(++noticeSerial, title, body, error)
        mutable.update { it.copy(notices = (it.notices + item).takeLast(12)) }
    }

    fun dismissNotice(id: Long) {
        mutable.update { current ->
            current.copy(notices = current.notices.filterNot { it.id == id })
        }
    }

    /**
     * viewModelScope is cancelled by the framework after clearing, but the socket is not a
     * coroutine and is closed here explicitly.
     */
    override fun onCleared() {
        startupJob?.cancel()
        searchJob?.cancel()
        disconnect()
    }
}
