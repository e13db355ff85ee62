/*
 * Opens a market from a Market value: the seven UI and model collaborators are captured at
 * construction, and each call forwards them together with the market's symbol to
 * AuthenticatedExchangeAppOpenMarket.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class OpenMarketAction83_11(
    private val sheet: MutableState<String?>,
    private val tradeSymbol: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator,
    private val rootName: MutableState<String>
) : (Market) -> Unit {
    /**
     * Only market.symbol is read, and the rest of the Market object is not passed on.
     */
    override fun invoke(market: Market) {
        // The MutableState holders are passed as objects rather than their current values, so any
        // writes the callee makes are seen by every reader of that state.
        AuthenticatedExchangeAppOpenMarket(
            sheet,
            tradeSymbol,
            focusManager,
            keyboard,
            model,
            navigation,
            rootName,
            market.symbol,
        )
    }
}
