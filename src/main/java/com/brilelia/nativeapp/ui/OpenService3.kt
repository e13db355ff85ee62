/*
 * Exposes AuthenticatedExchangeAppOpenService as a function of a service name. Ten values are
 * captured at construction and forwarded in order, and the service string is appended last on
 * every call.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class OpenService3(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val authModel: AuthViewModel,
    private val route: String,
    private val detailStates: SaveableStateHolder,
    private val navigation: AppNavigator,
    private val sheetState: MutableState<String?>,
    private val model: MarketsViewModel,
    private val rootNameState: MutableState<String>,
    private val authEntryReasonState: MutableState<AuthEntryReason>,
) : (String) -> Unit {
    /**
     * The route is fixed at construction and has the same String type as the service, so swapping
     * these two positional arguments would still compile.
     */
    override fun invoke(service: String) = AuthenticatedExchangeAppOpenService(
        focusManager,
        keyboard,
        authModel,
        route,
        detailStates,
        navigation,
        sheetState,
        model,
        rootNameState,
        authEntryReasonState,
        service,
    )
}
