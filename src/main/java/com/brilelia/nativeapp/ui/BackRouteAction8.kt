/*
 * Keeps the focus manager, optional keyboard, route, markets model and navigator together as a ()
 * -> Unit that triggers AuthenticatedExchangeAppBackRoute on demand.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class BackRouteAction8(
            private val focusManager: FocusManager,
            private val keyboard: SoftwareKeyboardController?,
            private val route: String,
            private val model: MarketsViewModel,
            private val navigation: AppNavigator,
        ) : () -> Unit {
            /**
             * Calling it more than once repeats the back-route call with the unchanged captured
             * references; this class adds no guarding.
             */
            override fun invoke() = AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
        }
