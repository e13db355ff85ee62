/*
 * Turns tab selection into a function object that takes a RootTab; each call forwards the captured
 * values, plus the chosen tab as the last argument, to AuthenticatedExchangeAppNavigate.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class Navigate(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator,
    private val rootNameState: MutableState<String>,
) : (RootTab) -> Unit {
    /**
     * The state holder is passed, not its value, so the callee works on the current root name at
     * call time.
     */
    override fun invoke(tab: RootTab) = AuthenticatedExchangeAppNavigate(
        focusManager,
        keyboard,
        model,
        navigation,
        rootNameState,
        tab,
    )
}
