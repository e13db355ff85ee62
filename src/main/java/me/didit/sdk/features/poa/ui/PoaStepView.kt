/*
 * Renders the POA selection or upload screen based on the coordinator's current screen, passing
 * each the same coordinator and close callback.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaScreen

/**
 * Shows either select or upload screen based on coordinator state.
 */
@Composable
fun PoaStepView(
    coordinator: PoaCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: () -> Unit,
) {
    // collectAsState subscribes to the flow, so each new screen value recomposes this function and
    // swaps screens.
    val currentScreen by coordinator.currentScreen.collectAsState()

    // Any screen value other than SELECT or UPLOAD renders nothing.
    when (currentScreen) {
        // The index is zero-based, so index 0 with 3 features displays as 1 of 3.
        PoaScreen.SELECT -> PoaSelectionScreen(
            coordinator = coordinator,
            currentSession = currentFeatureIndex + 1,
            totalSessions = totalFeatures,
            onClose = onClose,
        )
        PoaScreen.UPLOAD -> PoaUploadScreen(
            coordinator = coordinator,
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose,
        )
        else -> {}
    }
}
