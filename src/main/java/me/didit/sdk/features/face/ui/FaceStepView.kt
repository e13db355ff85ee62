/*
 * Draws the face verification step from the coordinator's current screen and liveness flag, both
 * collected as Compose state. The intro or passive capture screen is drawn first, the liveness web
 * view is stacked above it in the same Box, and the processing sheet is stacked last, above both.
 * User actions and web view callbacks are handed back to the coordinator.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.FaceScreen
import me.didit.sdk.features.face.webview.ActiveLivenessWebView
import me.didit.sdk.ui.components.FaceCapturedSheet

/**
 * The step index, total and close callback are only forwarded to child screens, and onClose
 * reaches the intro screen alone.
 */
@Composable
fun FaceStepView(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    isBackendProcessing: Boolean = false,
) {
    val context     = LocalContext.current
    // Changes to either collected flow recompose this view.
    val screenState by coordinator.currentScreen.collectAsState()
    val alive by coordinator.isActiveLivenessInProgress.collectAsState()
    // The permission is checked again on each recomposition rather than observed, so the liveness
    // web view stays hidden until a grant is followed by a recomposition.
    val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Any other screen value draws nothing in this layer.
        when (screenState) {
            FaceScreen.INTRO -> FaceIntroScreen(
                coordinator         = coordinator,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures       = totalFeatures,
                onClose             = onClose,
                onContinue          = { coordinator.proceedFromIntro() },
            )
            FaceScreen.CAPTURE -> PassiveFaceCaptureScreen(
                coordinator         = coordinator,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures       = totalFeatures,
            )
            else -> {}
        }

        // Active liveness WebView (shown inline over the intro/capture screen)
        if (alive && hasCamera) {
            ActiveLivenessWebView(
                url        = coordinator.buildActiveLivenessURL() ?: "",
                onReady    = { coordinator.onWebViewReady() },
                onComplete = { coordinator.handleActiveLivenessComplete() },
                onError    = { code, message -> coordinator.handleActiveLivenessError(code, message) },
            )
        }

        // Backend processing overlay
        if (isBackendProcessing) {
            FaceCapturedSheet()
        }
    }
}
