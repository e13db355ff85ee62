/*
 * Fetches the trading rules for a pair and stores them only if that pair is still selected. A
 * failed request clears the rules instead.
 */
package com.brilelia.nativeapp.feature.forex

import java.util.concurrent.CancellationException

internal suspend fun ForexViewModel.loadRules(pair: String) {
    try {
        val response = api.request(
            "trade/checkPair?pair=$pair&bootstrap=1",
        )
        val rules = forexRules(pair, response)
        if (mutable.value.selected == pair) updateMutable {
            copy(rules = rules)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (mutable.value.selected == pair) updateMutable { copy(rules = null) }
    }
}
