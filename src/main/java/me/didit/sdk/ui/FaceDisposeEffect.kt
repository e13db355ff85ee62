/*
 * Returns a DisposableEffect body that does no setup on entry and returns a result that releases
 * the face coordinator.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import me.didit.sdk.features.face.FaceCoordinator

/**
 * Cleans up face feature resources when the effect leaves composition.
 */
internal fun createFaceDisposeEffect(
    faceCoordinator: FaceCoordinator, 
): DisposableEffectScope.() -> DisposableEffectResult {
    return {
        object : DisposableEffectResult {
            override fun dispose() {
                // Runs once when the effect leaves composition or its keys change.
                faceCoordinator.dispose()
            }
        }
    }
}
