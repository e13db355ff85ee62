/*
 * Packages the back-navigation inputs into a no-argument function object, so code expecting () ->
 * Unit can run AuthenticatedExchangeAppBackRoute later.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class BackRouteAction(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator,
) : () -> Unit {
    /**
     * Every call forwards the same five captured references; a null keyboard is passed on
     * unchanged.
     */
    override fun invoke() = AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
}
