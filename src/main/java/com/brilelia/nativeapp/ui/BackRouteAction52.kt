/*
 * Stores focus, keyboard, route, markets model and navigator, so a back action can be passed
 * around as a plain no-argument function.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction52(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    /**
     * Every invocation forwards the same read-only captured values to
     * AuthenticatedExchangeAppBackRoute.
     */
    override fun invoke() =
        AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
}
