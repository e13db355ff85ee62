/*
 * Shows one screen of a document verification flow, picked from the coordinator's current screen,
 * and sends each screen's callbacks back to coordinator methods. The coordinator's state flows for
 * screen, country code, document type and captured document are collected as Compose state, so any
 * change recomposes this view and can swap the screen. Session step data, read once, decides
 * whether capture screens offer upload and whether upload screens offer a camera scan.
 * Quality-check screens need a pending capture and retry the capture without one. Upload screens
 * go on to the back side when the next step the server returns is OCR_BACK.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Document verification step — multi-screen flow managed by [coordinator].
 *
 * Responds to [coordinator.currentScreen] and renders the correct sub-screen.
 */
@Composable
fun DocumentStepView(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    onComplete: () -> Unit,
) {
    // Each collectAsState subscription recomposes this function on change; the when below switches
    // on currentScreen, so navigation comes from coordinator state alone.
    val currentScreen by coordinator.currentScreen.collectAsState()
    val selectedCountryCode by coordinator.selectedCountryCode.collectAsState()
    val selectedDocumentType by coordinator.selectedDocumentType.collectAsState()
    val capturedDocument by coordinator.capturedDocument.collectAsState()

    // Keyed on the code, so Country.from runs again only when the selection changes; a null code
    // gives a null country, which every sub-screen receives as is.
    val country = remember(selectedCountryCode) {
        selectedCountryCode?.let { Country.from(it) }
    }

    // Read image capture methods from session data (cached, no async)
    val stepData = remember { DiditSdk.getSessionStepData() }
    // When the step data or its list is null, only camera scan is allowed, giving canUpload =
    // false and canScan = true.
    val allowedMethods = stepData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    // With an allowed list of [UPLOAD] alone, canUpload is true and canScan is false, so upload
    // screens hide the scan option.
    val canUpload = allowedMethods.contains(ImageCaptureMethod.UPLOAD)
    val canScan = allowedMethods.contains(ImageCaptureMethod.CAMERA_SCAN)

    // Any screen value not handled here falls to the empty else branch and renders nothing.
    when (currentScreen) {
        DocumentScreen.SELECT -> {
            DocumentSelectionScreen(
                coordinator = coordinator,
                totalFeatures = totalFeatures,
                currentFeatureIndex = currentFeatureIndex,
                onClose = onClose,
                onExit = onExit,
                modifier = modifier,
            )
        }

        // On the front, retake calls didCaptureFront, while BACK_SCAN's retake only resets the
        // upload manager. On both sides, a full response or a bare next step is passed to
        // coordinator.complete.
        DocumentScreen.FRONT_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.FRONT,
                country = country,
                documentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                canUpload = canUpload,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUpload = { coordinator.uploadInstead() },
                onCaptureForReview = { coordinator.didCaptureForReview(it) },
                onComplete = { response -> coordinator.complete(response) },
                onCompleteWithStep = { step -> coordinator.complete(step) },
                onRetake = { coordinator.didCaptureFront() },
            )
        }

        DocumentScreen.BACK_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.BACK,
                country = country,
                documentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                canUpload = canUpload,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUpload = { coordinator.uploadInstead() },
                onCaptureForReview = { coordinator.didCaptureForReview(it) },
                onComplete = { response -> coordinator.complete(response) },
                onCompleteWithStep = { step -> coordinator.complete(step) },
                onRetake = { coordinator.uploadManager.reset() },
            )
        }

        // Both quality checks share one branch; isFront sets the displayed side and what
        // onNeedBack does.
        DocumentScreen.FRONT_QUALITY_CHECK, DocumentScreen.BACK_QUALITY_CHECK -> {
            val isFront = currentScreen == DocumentScreen.FRONT_QUALITY_CHECK
            // Copied into a local value because a delegated state property cannot be smart-cast to
            // non-null.
            val document = capturedDocument
            // LaunchedEffect(Unit) calls retryCapture once each time this branch enters
            // composition, not on every recomposition, so a missing document does not loop retries
            // while the screen stays the same.
            if (document == null) {
                // No pending capture — retry the capture
                LaunchedEffect(Unit) { coordinator.retryCapture() }
            } else {
                // currentStep is 1-based, so feature index 0 shows step 1 of totalFeatures.
                DocumentQualityCheckScreen(
                    side = if (isFront) DocumentCaptureSide.FRONT else DocumentCaptureSide.BACK,
                    capturedDocument = document,
                    country = country,
                    type = selectedDocumentType,
                    uploadManager = coordinator.uploadManager,
                    currentStep = currentFeatureIndex + 1,
                    totalSteps = totalFeatures,
                    onClose = onClose,
                    modifier = modifier,
                    onRetry = { coordinator.retryCapture() },
                    onUploadComplete = { response -> coordinator.complete(response) },
                    onAdvanced = { step -> coordinator.complete(step) },
                    onNeedBack = {
                        if (isFront) {
                            // When a checked front reports that a back side is needed, the
                            // coordinator records the front capture and moves on.
                            coordinator.didCaptureFront()
                        } else {
                            // For the back side, needing another back image only resets the upload
                            // manager and does not navigate.
                            coordinator.uploadManager.reset()
                        }
                    },
                )
            }
        }

        // The front upload screen may switch the selection through a sample document, and it
        // offers "scan instead" only when canScan is true.
        DocumentScreen.UPLOAD_FRONT -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.FRONT,
                country = country,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                canGoBack = coordinator.canGoBack,
                includesCameraScan = canScan,
                onClose = onClose,
                modifier = modifier,
                onSampleDocumentSelected = { type, code -> coordinator.updateSelection(type, code) },
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onUploadComplete = { response ->
                    // A next step of OCR_BACK continues to the back-side upload
                    // instead of completing the step.
                    if (response.nextStepEnum == SessionCurrentStep.OCR_BACK) {
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(response)
                    }
                },
                onAdvanced = { step ->
                    if (step == SessionCurrentStep.OCR_BACK) {
                        // Same OCR_BACK check as onUploadComplete, applied when only the next step
                        // is known, so both completion paths reach UPLOAD_BACK the same way.
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(step)
                    }
                },
                onNeedBack = { coordinator.navigate(DocumentScreen.UPLOAD_BACK) },
            )
        }

        // After a back upload, any response or step completes the document step; there is no
        // further side, so onNeedBack does nothing.
        DocumentScreen.UPLOAD_BACK -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.BACK,
                country = country,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                canGoBack = coordinator.canGoBack,
                includesCameraScan = canScan,
                onClose = onClose,
                modifier = modifier,
                onSampleDocumentSelected = { type, code -> coordinator.updateSelection(type, code) },
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onUploadComplete = { response -> coordinator.complete(response) },
                onAdvanced = { step -> coordinator.complete(step) },
                onNeedBack = { /* not used for back */ },
            )
        }

        else -> {}
    }
}
