/*
 * Holds a market together with the preferences, selection callback and recents state, so a
 * no-argument call hands all four to selectMarket.
 */
package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.brilelia.nativeapp.data.Market

@Suppress("FunctionNaming")
private class MarketListSelectAction(
    private val market: Market,
    private val prefs: SharedPreferences,
    private val onMarket: (Market) -> Unit,
    private val recentsState: MutableState<List<RecentPair>>,
) : () -> Unit {
    override fun invoke() = selectMarket(prefs, onMarket, recentsState, market)
}
