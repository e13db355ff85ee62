/*
 * Renders the introduction screen shown before NFC chip reading: a steps header, a scrollable
 * column with the title, a muted looping preview video, tips, any error and upload status, then
 * pinned bottom actions. Coordinator flows are collected as Compose state, so every change in
 * error, upload, skip or reading state recomposes the screen. A local isStartingScanning flag
 * disables the main button from the moment it is tapped until the reader reports it stopped or an
 * error arrives. The main button either retries through the coordinator when an error is present
 * or calls onStartScanning; an NfcDisabled error swaps it for an enable-NFC action.
 */
package me.didit.sdk.features.nfc.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The header step is one-based, so currentFeatureIndex 0 with totalFeatures 3 shows step 1 of 3;
 * onClose is passed through unchanged and may be null.
 */
@Composable
fun NfcIntroScreen(
    coordinator: NfcCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onStartScanning: () -> Unit
) {
    // Each coordinator flow is read through collectAsState, so the values below always reflect the
    // latest emission and drive both the content and the button enablement.
    val error by coordinator.currentError.collectAsState()
    val isUploading by coordinator.isUploading.collectAsState()
    val isSkipping by coordinator.isSkipping.collectAsState()
    val uploadStatus by coordinator.uploadStatus.collectAsState()
    val isReading by coordinator.nfcManager.isReading.collectAsState()
    // Kept with remember, so it survives recomposition but resets to false whenever the screen
    // leaves and re-enters composition.
    var isStartingScanning by remember { mutableStateOf(false) }

    // Reset isStartingScanning when scanning stops (success or error)
    LaunchedEffect(isReading) {
        // Keyed on isReading, so setting the flag does not rerun this effect; the flag clears only
        // once isReading changes to false, or through the error effect below.
        if (!isReading && isStartingScanning) {
            isStartingScanning = false
        }
    }
    // Clearing on a new error re-enables the main button so the user can tap Try again.
    LaunchedEffect(error) {
        if (error != null && isStartingScanning) {
            isStartingScanning = false
        }
    }

    ScreenContainer {
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // weight(1f) gives this column the height left over after the header and bottom section,
        // so the content scrolls while the actions stay pinned.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
        ) {
            // Title & Description
            TitleSection()

            // NFC Preview Video
            NfcPreviewSection()

            // Recommendations
            RecommendationsSection()

            // Error
            error?.let { ErrorSection(it) }

            // Upload Status
            if (isUploading) {
                // Shown only while uploading; the raw status key is mapped to a localized string
                // by resolveUploadStatus.
                UploadStatusSection(uploadStatus)
            }
        }

        // Read here in composable scope because the enable-NFC action is built from it and
        // LocalContext cannot be read inside the click lambdas.
        val context = LocalContext.current

        // Bottom Action
        BottomSection(
            isStartingScanning = isStartingScanning,
            isUploading = isUploading,
            isSkipping = isSkipping,
            uploadStatus = uploadStatus,
            error = error,
            allowSkip = coordinator.allowSkip,
            onButtonTap = {
                val err = error
                if (err != null) {
                    // With an error shown, a tap retries unless an upload or skip is running;
                    // isStartingScanning is not set on this path.
                    if (!isUploading && !isSkipping) {
                        coordinator.retryScanning()
                    }
                } else {
                    // Repeats the button's enabled check, so a second tap delivered before
                    // recomposition disables the button does not call onStartScanning twice.
                    if (!isStartingScanning && !isUploading && !isSkipping) {
                        // Set before the callback so the button shows its loading state on the
                        // next frame.
                        isStartingScanning = true
                        onStartScanning()
                    }
                }
            },
            onSkip = NfcIntroSkipAction(coordinator),
            onEnableNfc = NfcIntroSettingsAction(context, coordinator)
        )
    }
}

@Composable
private fun TitleSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Text(
            text = stringResource(R.string.nfc_intro_title),
            color = ThemeManager.primary,
            style = DiditTypography.title,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = stringResource(R.string.nfc_intro_description),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun NfcPreviewSection() {
    val context = LocalContext.current
    // Computed once per entry into composition because remember has no keys. The country falls
    // back from the session country to the selected document country to the expected country; for
    // example, a null session country with a selected country of "dza" uppercases to "DZA" and
    // picks an Algeria video.
    val videoResId = remember {
        val sessionStepData = DiditSdk.getSessionStepData()
        val country = sessionStepData?.country
            ?: DiditSdk.getSelectedDocumentCountry()
            ?: sessionStepData?.countryExpected
        val isAlgeria = country?.uppercase() == "DZA"

        // Only PASSPORT gets a passport video; any other document type, or a null one, gets the ID
        // video.
        when (sessionStepData?.documentType) {
            DocumentType.PASSPORT -> if (isAlgeria) R.raw.nfc_passport_algeria else R.raw.nfc_passport
            else -> if (isAlgeria) R.raw.nfc_id_algeria else R.raw.nfc_id
        }
    }

    // Builds an android.resource URI from the package name and the raw resource id so that
    // VideoView can load the bundled clip.
    val videoUri = remember { Uri.parse("android.resource://${context.packageName}/$videoResId") }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(videoUri)
                // Once prepared, the player is muted, set to loop and started, so the preview
                // plays silently and never stops on its own.
                setOnPreparedListener { mp ->
                    mp.setVolume(0f, 0f)
                    mp.isLooping = true
                    mp.start()
                }
                // Returning true consumes every touch, so taps on the video never reach
                // VideoView's own touch handling.
                setOnTouchListener { _, _ -> true }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(360f / 253f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )

    DisposableEffect(Unit) {
        onDispose { }
    }
}

@Composable
private fun RecommendationsSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        // Three fixed tips in a set order, each pairing a drawable with a localized string.
        RecommendationRow(R.drawable.ic_nfc_phone_case, stringResource(R.string.nfc_intro_recommendation1))
        RecommendationRow(R.drawable.ic_nfc_hand_still, stringResource(R.string.nfc_intro_recommendation2))
        RecommendationRow(R.drawable.ic_nfc_position_top, stringResource(R.string.nfc_intro_recommendation3))
    }
}

@Composable
private fun RecommendationRow(iconResId: Int, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.surface1
            )
        }

        // Letter spacing works out to -1.5 × 0.32 = -0.48sp, applied over the small caption style
        // together with a 19.5sp line height.
        Text(
            text = text,
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption.copy(
                letterSpacing = (-1.5 * 0.32).sp,
                lineHeight = 19.5.sp
            )
        )
    }
}

@Composable
private fun ErrorSection(error: NfcError) {
    // The error banner uses red at 10% alpha behind a solid red icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = Color.Red
        )
        // The message text is resolved from the NfcError with the current context, so it follows
        // the app's locale resources.
        Text(
            text = error.getDisplayMessage(LocalContext.current),
            color = Color.Red,
            style = DiditTypography.body
        )
    }
}


@Composable
private fun UploadStatusSection(uploadStatus: String?) {
    // A small spinner beside the mapped status text, on a faint onBackground tint at 5% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.onBackground.copy(alpha = 0.05f), RoundedCornerShape(DiditDimensions.radiusMedium))
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = ThemeManager.button1
        )
        Text(
            text = resolveUploadStatus(uploadStatus),
            color = ThemeManager.onBackground.copy(alpha = 0.6f),
            style = DiditTypography.body
        )
    }
}

@Composable
private fun BottomSection(
    isStartingScanning: Boolean,
    isUploading: Boolean,
    isSkipping: Boolean,
    uploadStatus: String?,
    error: NfcError?,
    allowSkip: Boolean,
    onButtonTap: () -> Unit,
    onSkip: () -> Unit,
    onEnableNfc: () -> Unit
) {
    Column(
        modifier = Modifier.padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        ButtonSeparator()

        // When NFC is disabled, the main button only runs the enable action; this branch ignores
        // the isStartingScanning and isUploading flags.
        if (error is NfcError.NfcDisabled) {
            PrimaryButton(
                text = stringResource(R.string.nfc_enable_nfc),
                onClick = onEnableNfc
            )
            // Skip depends only on allowSkip here, because an error is always present in this
            // branch.
            if (allowSkip) {
                SecondaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = onSkip,
                    enabled = !isSkipping,
                    loading = isSkipping
                )
            }
        } else {
            // Main Button
            val btnText = when {
                // Label priority: uploading wins over error, which wins over the default; an
                // upload running alongside an error still shows the upload status text.
                isUploading -> resolveUploadStatus(uploadStatus)
                error != null -> stringResource(R.string.nfc_try_again)
                else -> stringResource(R.string.nfc_start_scanning)
            }
            
            // Disabled while any of the three flags is set; it shows a spinner for starting or
            // uploading, while skipping is shown on the skip button instead.
            PrimaryButton(
                text = btnText,
                onClick = onButtonTap,
                enabled = !isStartingScanning && !isUploading && !isSkipping,
                loading = isStartingScanning || isUploading
            )

            // Skip appears only after an error, so the first scan attempt cannot be skipped from
            // this screen.
            if (allowSkip && error != null) {
                SecondaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = onSkip,
                    enabled = !isSkipping,
                    loading = isSkipping
                )
            }
        }

        PoweredByView()
    }
}

@Composable
private fun resolveUploadStatus(status: String?): String {
    // Maps coordinator status keys to localized strings; null or any unknown key falls back to the
    // same upload_processing text as the "upload_processing" key.
    return when (status) {
        "nfc_upload_uploading" -> stringResource(R.string.nfc_upload_uploading)
        "upload_processing" -> stringResource(R.string.upload_processing)
        "nfc_upload_success" -> stringResource(R.string.nfc_upload_success)
        "nfc_upload_processing" -> stringResource(R.string.nfc_upload_processing)
        else -> stringResource(R.string.upload_processing)
    }
}
