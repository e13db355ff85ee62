/*
 * Shows the captured document for review and lets the user either scan again or confirm the image.
 * Confirming logs a capture event and starts an upload through the shared DocumentUploadManager.
 * The manager's uploadStatus then drives the screen. While it is loading, back navigation is
 * withheld from the header, and while it is loading or in error the action buttons are removed. In
 * those states DocumentUploadStatusSheet carries the interaction, and each of its outcome
 * callbacks resets the manager before handing control to the caller.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun DocumentQualityCheckScreen(
    side: DocumentCaptureSide,
    capturedDocument: CapturedDocument,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit,
) {
    // The upload coroutine is launched from this composition-bound scope, so it is cancelled if
    // the screen leaves composition before the upload finishes.
    val scope = rememberCoroutineScope()
    // Collecting without an initial value means uploadStatus is a StateFlow. Each read of
    // uploadState.value below recomposes the screen when the upload status changes.
    val uploadState = uploadManager.uploadStatus.collectAsState()
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        ScreenContainer {
            // onBack is null while an upload is loading, so the header gets no back action
            // mid-upload. Otherwise back behaves exactly like tapping scan again.
            FeatureStepsHeader(
                currentStep = currentStep,
                totalSteps = totalSteps,
                onClose = onClose,
                onBack = if (!uploadState.value.isLoading) onRetry else null,
            )
            // weight(1f) gives this column the height left over after the header and the bottom
            // button column. The buttons stay at the bottom, and the title, text and image scroll
            // if they are taller than that space.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.document_quality_check_title),
                    color = ThemeManager.primary,
                    style = DiditTypography.title,
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.document_quality_check_description),
                    color = ThemeManager.secondary,
                    style = DiditTypography.body,
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
                // Keyed on capturedDocument, so the resize runs once per captured document and not
                // on every recomposition. A display-specific image is preferred, with a fallback
                // to the raw capture when displayImage is null.
                val documentImage = remember(capturedDocument) {
                    ImageProcessor.resizeForDisplay(capturedDocument.displayImage ?: capturedDocument.image).asImageBitmap()
                }
                // The frame's aspect ratio comes from the document type, using ID_CARD's ratio
                // when type is null. Crop fills that frame even if the image's own proportions
                // differ, trimming the overflow.
                Image(
                    bitmap = documentImage,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(ImageProcessor.aspectRatio(type ?: DocumentType.ID_CARD))
                        .clip(RoundedCornerShape(DiditDimensions.radiusLarge))
                        .background(ThemeManager.surface2),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ButtonSeparator()
                // The choice buttons appear only when the status is neither loading nor error.
                // During a failure the sheet's retry and scan-back actions are the way forward.
                if (!uploadState.value.isLoading && !uploadState.value.isError) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.document_quality_check_scan_again),
                            onClick = onRetry,
                            modifier = Modifier.weight(1f),
                        )
                        // Tapping confirm can do nothing visible: confirmDocument returns without
                        // logging or uploading when type, country or the country code is null.
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = {
                                confirmDocument(
                                    type = type,
                                    country = country,
                                    side = side,
                                    capturedDocument = capturedDocument,
                                    scope = scope,
                                    uploadManager = uploadManager,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                PoweredByView()
            }
        }

        // The sheet is composed on every pass and decides from the state what, if anything, to
        // show. Resetting before each forward clears the status, so this sheet stops reacting to
        // the finished upload.
        DocumentUploadStatusSheet(
            state = uploadState.value,
            side = side.statusSheetSide,
            onRetry = onRetry,
            onScanBack = {
                uploadManager.reset()
                onNeedBack()
            },
            onComplete = {
                uploadManager.reset()
                onUploadComplete(it)
            },
            onAdvanced = {
                uploadManager.reset()
                onAdvanced(it)
            },
        )
    }
}

/**
 * Validates the selection, records the submit event and then starts the upload. The event is sent
 * before the upload is launched and does not wait for it. The upload's result is not returned
 * here; it reaches the UI only through uploadManager.uploadStatus.
 */
private fun confirmDocument(
    type: DocumentType?,
    country: Country?,
    side: DocumentCaptureSide,
    capturedDocument: CapturedDocument,
    scope: CoroutineScope,
    uploadManager: DocumentUploadManager,
) {
    // Each guard ends the call silently, so a missing type, country or country code means no event
    // and no upload.
    val selectedType = type ?: return
    val selectedCountry = country ?: return
    val countryCode = selectedCountry.code ?: return
    EventService.documentCaptured(
        isFrontSide = side == DocumentCaptureSide.FRONT,
        imageData = capturedDocument.captureData,
        fileHash = capturedDocument.fileHash,
        videoSegmentsCount = capturedDocument.videoSegments.size,
        step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
        isSubmit = true,
        additionalDetails = buildMap {
            put("is_error", false)
            // The enum name is lowercased, so FRONT is sent as "front".
            put("document_side", side.name.lowercase())
            // Records whether a separate front-camera image came with this capture; the same value
            // is passed as frontImage to the upload.
            put("has_front_image", capturedDocument.frontCameraImage != null)
        },
    )
    scope.launch {
        // isBack is true only for DocumentCaptureSide.BACK. captureMethod is fixed to CAMERA_SCAN
        // because this path uploads only camera-captured images.
        uploadManager.uploadDocument(
            image = capturedDocument.image,
            documentType = selectedType,
            countryCode = countryCode,
            captureMethod = ImageCaptureMethod.CAMERA_SCAN,
            isBack = side == DocumentCaptureSide.BACK,
            frontImage = capturedDocument.frontCameraImage,
            videoSegments = capturedDocument.videoSegments,
        )
    }
}
