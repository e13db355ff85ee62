package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brilelia.nativeapp.core.session.CustomerSession
import com.brilelia.nativeapp.feature.account.AccountState
import com.brilelia.nativeapp.feature.account.AppAccess
import com.brilelia.nativeapp.feature.account.NativeAuthState
import com.brilelia.nativeapp.feature.markets.FavoritesState
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.feature.markets.PairState
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish

// Small state read and write helpers used by the GabbarApp and AuthenticatedExchangeApp screens.

private fun readAppAccess(state: State<AppAccess>): AppAccess {
    // Reading value during composition subscribes the calling composable, so it recomposes
    // whenever this state changes; a read inside a click or effect callback does not subscribe.
    return state.value
}

private fun readAuthState(state: State<NativeAuthState>): NativeAuthState {
    return state.value
}

private fun readAppSession(state: State<CustomerSession>): CustomerSession {
    return state.value
}

private fun readAppText(state: State<String>): String {
    return state.value
}

/**
 * Writing value invalidates every composable that read this state, so they recompose on the next
 * frame.
 */
private fun setAuthEntryReason(state: MutableState<AuthEntryReason>, reason: AuthEntryReason) {
    state.value = reason
}

private fun readFavorites(state: State<FavoritesState>): FavoritesState {
    return state.value
}

private fun readAccount(state: State<AccountState>): AccountState {
    return state.value
}

private fun readExchangeSession(state: State<CustomerSession>): CustomerSession {
    return state.value
}

private fun setGlassFinish(state: MutableState<GlassFinish>, finish: GlassFinish) {
    state.value = finish
}

private fun setGlassBackdrop(state: MutableState<GlassBackdrop>, backdrop: GlassBackdrop) {
    state.value = backdrop
}

/**
 * intValue stores a primitive Int without boxing; readers of this state recompose when the index
 * changes.
 */
private fun setWatchlistPulse(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setMarketSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExchangeSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddAssetEntry(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddAssetAmount(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readMarkets(state: State<MarketsState>): MarketsState {
    return state.value
}

private fun readPair(state: State<PairState>): PairState {
    return state.value
}

private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
