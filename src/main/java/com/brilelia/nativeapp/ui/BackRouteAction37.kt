/*
 * Holds the focus manager, nullable keyboard controller, route, markets model and navigator so
 * that a back navigation can run later with no arguments.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction37(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    /**
     * Forwards every captured value unchanged, in constructor order, to
     * AuthenticatedExchangeAppBackRoute.
     */
    override fun invoke() =
        AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
}
