/*
 * Turns a back-navigation call into a reusable () -> Unit whose invocations each pass the five
 * captured values straight to AuthenticatedExchangeAppBackRoute.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction77(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and must stay in the callee's parameter order.
        AuthenticatedExchangeAppBackRoute(
            focusManager,
            keyboard,
            route,
            model,
            navigation
        )
    }
}
