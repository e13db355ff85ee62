/*
 * Packages a back-navigation request as a no-argument callback that holds its five collaborators
 * and forwards them unchanged to AuthenticatedExchangeAppBackRoute on each call.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction70(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    override fun invoke() {
        // These arguments are positional, so this order must match the callee's parameter order.
        AuthenticatedExchangeAppBackRoute(
            focusManager,
            keyboard,
            route,
            model,
            navigation
        )
    }
}
