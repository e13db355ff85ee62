/*
 * Shows the NFC step as a Compose screen driven by one coordinator that is kept across
 * recompositions. On the first composition it starts the coordinator with the session's step data,
 * registers the completion callback and checks NFC availability, in that order. The coordinator's
 * screen state then chooses between the unavailable screen and the scanning view.
 */
package me.didit.sdk.features.nfc

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRenderer
import me.didit.sdk.features.nfc.ui.NfcStepView
import me.didit.sdk.features.nfc.ui.NfcUnavailableScreen
import me.didit.sdk.models.session.SessionCurrentStep

internal class DefaultNfcStepRenderer : NfcStepRenderer {
    @Composable
    override fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit
    ) {
        // Without remember, each recomposition would create a fresh coordinator and lose its
        // screen state.
        val coordinator = remember { NfcCoordinator() }
        val context = LocalContext.current
        val activity = context as? Activity

        // The Unit key makes this block run only once for as long as the renderer stays in
        // composition.
        LaunchedEffect(Unit) {
            coordinator.start(DiditSdk.getSessionStepData())
            coordinator.setOnComplete(onComplete)
            coordinator.checkNfcAvailability(context)
        }

        val screen by coordinator.currentScreen.collectAsState()
        // The early return below keeps the scanning view hidden while NFC is reported unavailable.
        if (screen == NfcScreen.UNAVAILABLE) {
            NfcUnavailableScreen(
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                allowSkip = coordinator.allowSkip,
                onClose = onClose,
                onSkip = coordinator::skipNfc
            )
            return
        }

        // When the context is not an Activity, the start-scanning action does nothing.
        NfcStepView(
            coordinator = coordinator,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onStartScanning = { activity?.let { coordinator.startScanning(it) } ?: Unit }
        )
    }
}
