package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.account.AccountViewModel
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish

// Settings callbacks: update the in-memory state, then persist the choice.
private fun onReduceTransparencyChanged(
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    setReduceTransparency(state, enabled)
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // this callback never blocks on storage.
    preferences.edit().putBoolean("reduceTransparency", enabled).apply()
}

private fun onReduceMotionChanged(
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    setReduceMotion(state, enabled)
    preferences.edit().putBoolean("reduceMotion", enabled).apply()
}

// Toggles the flag and drops every pending entry of the list.
private fun onClearingToggleChanged(
    list: SnapshotStateList<*>,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    setClearingToggle(state, enabled)
    // The list is cleared whether the flag is turned on or off.
    list.clear()
}

private fun onGlassFinishChanged(
    preferences: SharedPreferences,
    state: MutableState<GlassFinish>,
    finish: GlassFinish,
) {
    setGlassFinish(state, finish)
    // The enum name is stored, so renaming a GlassFinish constant changes the saved string, and
    // values saved under the old name no longer match it.
    preferences.edit().putString("glassFinish", finish.name).apply()
}

private fun onGlassBackdropChanged(
    preferences: SharedPreferences,
    state: MutableState<GlassBackdrop>,
    backdrop: GlassBackdrop,
) {
    setGlassBackdrop(state, backdrop)
    // Stored by enum name as well, with the same effect when a GlassBackdrop constant is renamed.
    preferences.edit().putString("glassBackdrop", backdrop.name).apply()
}

private fun onFlowingBackgroundChanged(
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    setFlowingBackground(state, enabled)
    preferences.edit().putBoolean("flowingBackground", enabled).apply()
}

// After authentication, continue to KYC when it is still required, otherwise to the account center.
private fun onAuthCompleted(
    navigator: AppNavigator,
    authModel: AuthViewModel,
    accountModel: AccountViewModel,
) {
    // The destination is read from the auth state as it is at this moment, before refresh() runs.
    navigator.replace(if (authModel.state.value.needsKyc) AppDestination.Kyc else AppDestination.AccountCenter)
    accountModel.refresh()
}

private fun onHistoryReload(accountModel: AccountViewModel, state: State<AccountState>) {
    // Reloads the category currently shown instead of the default one.
    accountModel.history(getAccountState(state).historyCategory, true)
}

private fun openHistory(
    accountModel: AccountViewModel,
    manager: FocusManager,
    controller: SoftwareKeyboardController,
    authModel: AuthViewModel,
    route: String,
    holder: SaveableStateHolder,
    navigator: AppNavigator,
    state: MutableState<Boolean>,
    marketsModel: MarketsViewModel,
    marketsState: MutableState<Boolean>,
    extraState: MutableState<Boolean>,
) {
    openService(manager, controller, authModel, route, holder, navigator, state, marketsModel, marketsState,
        extraState, "history")
    // Loading starts only after openService has run, with no category argument.
    accountModel.history()
}

private fun openHistoryFromShortcut(
    accountModel: AccountViewModel,
    manager: FocusManager,
    controller: SoftwareKeyboardController,
    authModel: AuthViewModel,
    route: String,
    holder: SaveableStateHolder,
    navigator: AppNavigator,
    state: MutableState<Boolean>,
    marketsModel: MarketsViewModel,
    marketsState: MutableState<Boolean>,
    extraState: MutableState<Boolean>,
) {
    openService(manager, controller, authModel, route, holder, navigator, state, marketsModel, marketsState,
        extraState, "history")
    // Same steps as openHistory.
    accountModel.history()
}

// Opens the history screen filtered to conversions.
private fun openConvertHistory(
    accountModel: AccountViewModel,
    manager: FocusManager,
    controller: SoftwareKeyboardController,
    authModel: AuthViewModel,
    route: String,
    holder: SaveableStateHolder,
    navigator: AppNavigator,
    state: MutableState<Boolean>,
    marketsModel: MarketsViewModel,
    marketsState: MutableState<Boolean>,
    extraState: MutableState<Boolean>,
) {
    openService(manager, controller, authModel, route, holder, navigator, state, marketsModel, marketsState,
        extraState, "history")
    // Same as openHistory, except that the history is requested for the "convert" category.
    accountModel.history("convert")
}
