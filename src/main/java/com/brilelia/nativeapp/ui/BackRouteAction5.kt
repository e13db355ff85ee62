/*
 * Turns the back-navigation call into a reusable object implementing () -> Unit, keeping focus
 * manager, keyboard, route, markets model and navigator until it is invoked.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class BackRouteAction5(
            private val focusManager: FocusManager,
            private val keyboard: SoftwareKeyboardController?,
            private val route: String,
            private val model: MarketsViewModel,
            private val navigation: AppNavigator,
        ) : () -> Unit {
            /**
             * Invocation simply delegates; the optional keyboard controller is not checked here,
             * and a null value reaches AuthenticatedExchangeAppBackRoute as is.
             */
            override fun invoke() = AuthenticatedExchangeAppBackRoute(focusManager, keyboard, route, model, navigation)
        }
