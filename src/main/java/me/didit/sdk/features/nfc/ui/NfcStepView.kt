package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.NfcScreen

/**
 * Displays the intro screen and overlays NfcScanningSheet
 * as a modal from the bottom.
 *
 * Note: No background here — each screen manages its own.
 */
@Composable
fun NfcStepView(
    coordinator: NfcCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onStartScanning: () -> Unit,
) {
    // Both flows are collected separately, so the screen and the sheet update independently.
    val screen by coordinator.currentScreen.collectAsState()
    val showNfcSheet by coordinator.showNfcSheet.collectAsState()

    Box(modifier = Modifier.fillMaxSize()) {
        when (screen) {
            NfcScreen.INTRO -> {
                NfcIntroScreen(
                    coordinator = coordinator,
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures,
                    onClose = onClose,
                    onStartScanning = onStartScanning,
                )
            }
            // The sheet below can still show in this state, since it depends only on showNfcSheet.
            NfcScreen.UNAVAILABLE -> {
                // Nothing is drawn for the unavailable state
            }
        }

        // Scanning sheet overlays as a bottom sheet
        if (showNfcSheet) {
            // Declared after the screen content in the same Box, so it draws on top of it.
            NfcScanningSheet(coordinator = coordinator)
        }
    }
}
