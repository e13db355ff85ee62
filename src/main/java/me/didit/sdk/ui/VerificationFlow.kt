package me.didit.sdk.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult
import me.didit.sdk.ui.components.BackendProcessingOverlay
import me.didit.sdk.ui.components.ExitConfirmationDialog
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Entry point composable for verification flow.
 */
@Composable
fun VerificationFlow(
    onComplete: (VerificationResult) -> Unit
) {
    // Flow orchestrator
    val coordinator: VerificationCoordinator = viewModel()

    // Collect state
    val flowState by coordinator.flowState.collectAsState()
    val features by coordinator.features.collectAsState()
    val currentFeatureIndex by coordinator.currentFeatureIndex.collectAsState()
    val sessionStatus by coordinator.sessionStatus.collectAsState()
    val completionDisplayMode by coordinator.completionDisplayMode.collectAsState()
    val errorConfig by coordinator.errorConfig.collectAsState()
    val isComplete by coordinator.isComplete.collectAsState()
    val result by coordinator.result.collectAsState()
    val isBackendProcessing by coordinator.isBackendProcessing.collectAsState()

    // Configuration shortcut
    val config = DiditSdk.configuration ?: Configuration.DEFAULT

    // Host activity, if the context is one
    val activity = LocalContext.current as? Activity

    // Exit confirmation dialog state
    var showExitConfirmationDialog by remember { mutableStateOf(false) }

    // Exit-request handler: shows confirmation dialog if configured, otherwise cancels immediately.
    // Also used for system back button and the optional close button inside the processing overlay.
    val handleExitRequest: () -> Unit = {
        if (config.showExitConfirmation) {
            showExitConfirmationDialog = true
        } else {
            // Without confirmation configured, every exit route cancels at once.
            coordinator.cancel()
        }
    }

    // Intercept back press only before the flow is done
    BackHandler(enabled = flowState !is FlowState.Done, onBack = handleExitRequest)

    // Observe completion
    LaunchedEffect(isComplete) {
        // Keyed only on isComplete, so this runs again only when that flag changes. result is read
        // as of that run, so onComplete fires only if result is already set by then.
        if (isComplete && result != null) {
            // result is a delegated property, so no smart cast follows the null check and the
            // non-null assertion is needed.
            onComplete(result!!)
        }
    }

    // Exit confirmation dialog overlay
    if (showExitConfirmationDialog) {
        // Confirm hides the dialog and cancels; dismiss only hides it and the flow goes on.
        ExitConfirmationDialog(
            onExit = {
                showExitConfirmationDialog = false
                coordinator.cancel()
            },
            onStay = {
                showExitConfirmationDialog = false
            }
        )
    }

    // Apply Didit theme
    DiditTheme {
        // Surface hosts the current screen; the processing overlay is drawn
        // on top of it while backend work is in flight.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = ThemeManager.background
            ) {
                // Cancels from inside screens go through the same handler, so they also honour
                // showExitConfirmation.
                VerificationFlowContent(
                    config = config,
                    requestExit = handleExitRequest,
                    flowState = rememberUpdatedState(flowState),
                    verificationCoordinator = coordinator,
                    features = rememberUpdatedState(features),
                    currentFeatureIndex = rememberUpdatedState(currentFeatureIndex),
                    activity = activity,
                    isBackendProcessing = rememberUpdatedState(isBackendProcessing),
                    sessionStatus = rememberUpdatedState(sessionStatus),
                    completionDisplayMode = rememberUpdatedState(completionDisplayMode),
                    errorConfig = rememberUpdatedState(errorConfig)
                )
            }

            // Processing overlay, shown while backend work is in flight
            if (isBackendProcessing) {
                // currentFeatureIndex is zero-based, so the first of 3 features shows as 1 of 3.
                // onClose is null when showCloseButton is off, so no exit callback is passed.
                BackendProcessingOverlay(
                    currentStep = currentFeatureIndex + 1,
                    totalSteps = features.size,
                    onClose = if (config.showCloseButton) handleExitRequest else null
                )
            }
        }
    }
}
