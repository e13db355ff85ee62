/*
 * Returned from a DisposableEffect so that the IdMethodsCoordinator is stopped when the effect
 * leaves composition or its keys change.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.features.idmethods.IdMethodsCoordinator

private class StopIdMethodsOnDispose(
    private val idMethodsCoordinator: IdMethodsCoordinator,
) : DisposableEffectResult {
    override fun dispose() {
        idMethodsCoordinator.stop()
    }
}
