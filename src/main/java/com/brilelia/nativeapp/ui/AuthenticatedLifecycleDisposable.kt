/*
 * Wraps a lifecycle observer registration as a Compose effect result whose disposal removes that
 * observer from the owner's lifecycle.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class AuthenticatedLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
