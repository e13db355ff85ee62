package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.core.session.CustomerSession

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionCollector(
    private val model: SpotViewModel
) : FlowCollector<CustomerSession?> {
    /**
     * Runs on every session change, including sign-out (null). The timeout, cancellations and fill
     * tracking belong to the old account, so they are cleared before state resets.
     */
    override suspend fun emit(value: CustomerSession?) {
        model.timeout?.cancel()
        model.cancellations.clear()
        model.fillTracker.reset()
        // Drop everything tied to the previous customer's account.
        model.mutable.update {
            it.copy(
                baseBalance = null,
                quoteBalance = null,
                fees = null,
                authenticated = value != null,
                submitting = false,
                pending = null,
                lastTrade = null,
                orders = emptyList(),
                feedRetry = 0,
                message = null,
                error = null
            )
        }
        // Reload only while the screen is shown, reselecting the current symbol with fresh = true.
        if (model.visible) {
            model.select(model.mutable.value.symbol, fresh = true)
        }
    }
}
