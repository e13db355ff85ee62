/*
 * Captures focus manager, nullable keyboard controller, route, markets model and navigator, so a
 * back action can be handed out as a no-argument function.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction48(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    /**
     * Forwards all five values, in constructor order, to AuthenticatedExchangeAppBackRoute.
     */
    override fun invoke() =
        AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
}
