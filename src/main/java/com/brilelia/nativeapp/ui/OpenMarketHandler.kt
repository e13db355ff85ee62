/*
 * Turns a Market selection into a call to AuthenticatedExchangeAppOpenMarket, keeping shared UI
 * state, focus, keyboard, markets model and navigator ready until a market is chosen.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

/**
 * The three MutableState holders are shared references, so any write made through them during the
 * call is seen by every other holder of the same state objects.
 */
internal class OpenMarketHandler(
            private val sheet: MutableState<String?>,
            private val tradeSymbol: MutableState<String>,
            private val focusManager: FocusManager,
            private val keyboard: SoftwareKeyboardController?,
            private val model: MarketsViewModel,
            private val navigation: AppNavigator,
            private val rootName: MutableState<String>,
        ) : (Market) -> Unit {
            /**
             * Only the market's symbol goes on; the rest of the Market value is not used here.
             */
            override fun invoke(value: Market) = AuthenticatedExchangeAppOpenMarket(sheet, tradeSymbol, focusManager, keyboard, model, navigation, rootName, value.symbol)
        }
