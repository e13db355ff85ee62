/*
 * Adapts a String input into a call to AuthenticatedExchangeAppOpenService, storing ten UI and
 * model values until a service is picked.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

/**
 * Combines auth and markets view models, saved detail state, navigation and three shared
 * MutableState holders, so changes made through those holders stay visible outside this object.
 */
internal class OpenServiceHandler(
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
     * The incoming string is added as the last argument after the ten captured values, and the
     * keyboard may be null.
     */
    override fun invoke(value: String) = AuthenticatedExchangeAppOpenService(focusManager, keyboard, authModel, route, detailStates, navigation, sheet, model, rootName, authEntryReason, value)
}
