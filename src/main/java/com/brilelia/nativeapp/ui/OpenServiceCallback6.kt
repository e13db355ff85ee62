/*
 * Builds a one-argument callback that takes a service string and forwards it, together with ten
 * values captured at construction, to the shared open-service handler, so callers supply only the
 * service.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class OpenServiceCallback6(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val authModel: AuthViewModel,
    private val route: String,
    private val detailStates: SaveableStateHolder,
    private val navigation: AppNavigator,
    private val sheet: MutableState<String?>,
    private val model: MarketsViewModel,
    private val rootName: MutableState<String>,
    private val authEntryReason: MutableState<AuthEntryReason>,
) : (String) -> Unit {
    /**
     * The service goes last, after the ten captured values. The three MutableState fields are
     * passed as references and not read here, so anything the handler reads or writes through them
     * is the live state rather than a copy taken at construction.
     */
    override fun invoke(service: String) {
        return AuthenticatedExchangeAppOpenService(focusManager, keyboard, authModel, route, detailStates, navigation, sheet, model, rootName, authEntryReason, service)
    }
}
