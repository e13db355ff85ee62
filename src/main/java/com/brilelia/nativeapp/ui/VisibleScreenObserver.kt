/*
 * Runs the markets model's visible-screen observation as a suspend function of a scope, ignoring
 * the scope it receives.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import kotlinx.coroutines.CoroutineScope

private class VisibleScreenObserver(
    private val model: MarketsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.observeVisibleScreen()
    }
}
