/*
 * Adapts a Market callback to AuthenticatedExchangeAppOpenMarket. Construction captures the focus
 * manager, the keyboard, the view model, the navigator and three state holders, and each call
 * appends only the market's symbol.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class OpenMarket1(
    private val sheetState: MutableState<String?>,
    private val tradeSymbolState: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: MarketsViewModel,
    private val navigation: AppNavigator,
    private val rootNameState: MutableState<String>,
) : (Market) -> Unit {
    /**
     * Arguments are positional, and tradeSymbolState and rootNameState share the type
     * MutableState<String>, so swapping them would still compile.
     */
    override fun invoke(market: Market) = AuthenticatedExchangeAppOpenMarket(
        sheetState,
        tradeSymbolState,
        focusManager,
        keyboard,
        model,
        navigation,
        rootNameState,
        market.symbol,
    )
}
