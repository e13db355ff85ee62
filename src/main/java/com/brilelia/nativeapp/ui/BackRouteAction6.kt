/*
 * Stores the arguments for AuthenticatedExchangeAppBackRoute and implements () -> Unit, so the
 * back-route step can be given wherever a no-argument callback is expected.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class BackRouteAction6(
            private val focusManager: FocusManager,
            private val keyboard: SoftwareKeyboardController?,
            private val route: String,
            private val model: MarketsViewModel,
            private val navigation: AppNavigator,
        ) : () -> Unit {
            /**
             * All five constructor values are read-only, so every invocation hands the back-route
             * function the same references in the same order.
             */
            override fun invoke() = AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
        }
