/*
 * Acts as a no-argument function whose body only forwards the stored focus manager, keyboard,
 * route, model and navigator to the back-route handler.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class BackRouteCallback60(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator,
) : () -> Unit {
    /**
     * The argument order must match the handler's parameter list, because the route string sits
     * between the nullable keyboard and the model.
     */
    override fun invoke() {
        return AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
    }
}
