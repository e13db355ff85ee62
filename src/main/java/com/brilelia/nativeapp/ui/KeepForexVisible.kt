/*
 * Marks the forex model visible until the calling coroutine is cancelled, then marks it hidden.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.forex.ForexViewModel
import kotlinx.coroutines.awaitCancellation

internal suspend fun keepForexVisible(model: ForexViewModel) {
        model.visible(true); try { awaitCancellation() } finally { model.visible(false) }
    }
