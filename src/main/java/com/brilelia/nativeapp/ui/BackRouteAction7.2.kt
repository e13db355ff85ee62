/*
 * Wraps one back-navigation step as a no-argument function object: the constructor captures focus,
 * keyboard, route, markets model and navigator, and every invocation hands all five to backRoute.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class BackRouteAction7(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by name, so their order here need not follow backRoute's parameter
        // order.
        backRoute(
            focusManager = focusManager,
            keyboard = keyboard,
            route = route,
            model = model,
            navigation = navigation
        )
    }
}
