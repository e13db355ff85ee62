/*
 * Builds a (String) -> Unit that opens a service by root name: ten collaborators, including the
 * auth model, saveable detail states, sheet, root-name and auth-entry-reason state, are captured
 * at construction, and each call appends the given root and forwards everything to
 * AuthenticatedExchangeAppOpenService.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class OpenServiceAction78(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val authModel: AuthViewModel,
    private val route: String,
    private val detailStates: SaveableStateHolder,
    private val navigation: AppNavigator,
    private val sheet: MutableState<String?>,
    private val model: MarketsViewModel,
    private val rootName: MutableState<String>,
    private val authEntryReason: MutableState<AuthEntryReason>
) : (String) -> Unit {
    /**
     * The route was captured when this object was created, so it stays the same across every call;
     * only root varies between invocations.
     */
    override fun invoke(root: String) {
        // The arguments are positional, and root goes last after the ten captured values, matching
        // the callee's parameter order.
        AuthenticatedExchangeAppOpenService(
            focusManager,
            keyboard,
            authModel,
            route,
            detailStates,
            navigation,
            sheet,
            model,
            rootName,
            authEntryReason,
            root,
        )
    }
}
