/*
 * Runs the email verification step in Compose. It keeps one EmailCoordinator across recompositions
 * and starts it once with the caller's completion and response callbacks. It cleans the
 * coordinator up when the step leaves composition and renders EmailVerificationView from it.
 */
package me.didit.sdk.features.email

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import me.didit.sdk.features.email.ui.EmailVerificationView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Entry Point for Email Verification feature
 */
@Composable
fun EmailStepView(
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: () -> Unit
) {
    val coordinator = remember { EmailCoordinator() }
    
    // Start logic
    LaunchedEffect(Unit) {
        // The callbacks are set before start() so they are in place for anything start() triggers.
        // Because the effect is keyed on Unit, lambdas passed in later recompositions are never
        // handed over.
        coordinator.onComplete = onComplete
        coordinator.onResponse = onResponse
        coordinator.start()
    }
    
    DisposableEffect(Unit) {
        onDispose {
            coordinator.cleanup()
        }
    }

    EmailVerificationView(
        coordinator = coordinator,
        totalFeatures = totalFeatures,
        currentFeatureIndex = currentFeatureIndex,
        onClose = onClose,
        onBack = onBack
    )
}
