/*
 * Declares one read-only StateFlow holding the latest list of MarketQuote values.
 */
package com.brilelia.nativeapp.data

import com.brilelia.nativeapp.core.model.MarketQuote
import kotlinx.coroutines.flow.StateFlow

interface MarketRepository {
    val quotes: StateFlow<List<MarketQuote>>
}
