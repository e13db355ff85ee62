/*
 * Serves as the cleanup result of a Compose DisposableEffect and removes the given observer from
 * the owner's lifecycle.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class KycObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * After this runs, the observer gets no more lifecycle events from this owner.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
