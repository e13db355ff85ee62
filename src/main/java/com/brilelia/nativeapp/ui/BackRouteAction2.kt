/*
 * Wraps the back-route inputs in a () -> Unit object, so AuthenticatedExchangeAppBackRoute can be
 * deferred and handed around as a plain callback.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class BackRouteAction2(
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val route: String,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator,
) : () -> Unit {
    /**
     * Nothing is recomputed per call: the five references fixed at construction go through in
     * order, keyboard possibly null.
     */
    override fun invoke() = AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
}
