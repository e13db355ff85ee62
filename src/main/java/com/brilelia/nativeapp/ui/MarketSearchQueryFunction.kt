/*
 * Adapts the model's search method to a function of the query string and forwards each value
 * unchanged.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel

@Suppress("FunctionNaming")
private class MarketSearchQueryFunction(private val model: MarketSearchViewModel) :
    kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(value: String) = model.search(value)
}
