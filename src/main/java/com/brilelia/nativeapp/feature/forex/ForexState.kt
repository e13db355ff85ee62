/*
 * Holds the immutable state of a forex screen: instruments, the selected pair and interval, chart
 * data with its loading and error flags, account lists kept as JSON objects, and status messages.
 * Updates are made by copying. chartSelection builds the state for switching pair or interval: it
 * keeps rules only while the pair is unchanged and resets the chart flags and errors.
 */
package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.data.ChartSnapshot
import org.json.JSONObject

internal data class ForexState(
    val instruments: List<ForexInstrument> = emptyList(),
    val selected: String = "EUR_USD",
    val interval: String = "1h",
    val rules: ForexRules? = null,
    val chart: ChartSnapshot? = null,
    val chartLoading: Boolean = false,
    val loadingOlder: Boolean = false,
    val chartError: String? = null,
    val historyError: String? = null,
    val marketsLoading: Boolean = true,
    val marketsReady: Boolean = false,
    val connected: Boolean = false,
    val serverTime: Long = 0L,
    val signedIn: Boolean = false,
    val wallet: List<JSONObject> = emptyList(),
    val transfers: List<JSONObject> = emptyList(),
    val pending: List<JSONObject> = emptyList(),
    val history: List<JSONObject> = emptyList(),
    val nextCursor: String = "",
    val accountLoading: Boolean = false,
    val accountRefreshing: Boolean = false,
    val accountReady: Boolean = false,
    val busy: Boolean = false,
    val unresolved: Boolean = false,
    val statusLabel: String = "",
    val error: String? = null,
    val notice: String? = null,
    val favorites: Set<String> = emptySet(),
) {
    /**
     * Null when no instrument's pair equals selected, for example while instruments is still
     * empty.
     */
    val instrument get() = instruments.find { it.pair == selected }

    /**
     * With no arguments it reselects the current pair and interval, keeping rules but dropping the
     * chart unless cached is passed.
     */
    fun chartSelection(
        pair: String = selected,
        period: String = interval,
        cached: ChartSnapshot? = null,
    ): ForexState = copy(
        selected = pair,
        interval = period,
        rules = if (pair == selected) rules else null,
        chart = cached,
        // A cache hit shows data immediately; only a miss shows the
        // chart loading state.
        chartLoading = cached == null,
        loadingOlder = false,
        chartError = null,
        historyError = null,
    )
}
