/*
 * Stores focus, keyboard, route, markets model and navigator when built, then replays them into
 * AuthenticatedExchangeAppBackRoute whenever the no-argument callback runs.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction73(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    /**
     * The route is fixed when the object is built, so every invocation goes back from that same
     * route.
     */
    override fun invoke() {
        AuthenticatedExchangeAppBackRoute(
            focusManager,
            keyboard,
            route,
            model,
            navigation
        )
    }
}
