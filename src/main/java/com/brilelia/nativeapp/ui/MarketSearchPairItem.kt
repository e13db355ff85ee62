/*
 * Renders the recent pair at a given index of a lazy list as a navigation row labelled base,
 * slash, quote; for example, base "A" and quote "B" show as "A/B". A tap calls resolveRecentPair
 * with the coroutine scope, the shared resolving and resolveError states, the pair, the prefs, the
 * onMarket callback and the recents state.
 */
package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brilelia.nativeapp.data.Market
import kotlinx.coroutines.CoroutineScope

private class MarketSearchPairItem(
    private val items: List<RecentPair>,
    private val coroutineScope: CoroutineScope,
    private val resolving: MutableState<String?>,
    private val resolveError: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val onMarket: (Market) -> Unit,
    private val recents: MutableState<List<Market>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        // The click lambda is remembered against the scope, pair, prefs and onMarket, while the
        // three MutableState holders are captured without being keys.
        val onClick = remember(coroutineScope, pair, prefs, onMarket) {
            { resolveRecentPair(coroutineScope, resolving, pair, resolveError, prefs, onMarket, recents) }
        }
        NavigationRow("${pair.base}/${pair.quote}", onClick)
    }
}
