/*
 * Bottom sheet that follows an NFC chip read and the upload after it. It collects the reader's
 * progress, result and error, plus the coordinator's upload flag and status. Each new read result
 * or error is handed to the coordinator once through keyed effects. The title follows the read
 * phase alone, while the message gives upload state priority over read progress. Both the sheet's
 * own dismiss and the Cancel button call `dismissSheet`.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet shown while the chip is read and its data uploaded. It hands the reader's outcome
 * to the coordinator: a result is uploaded, an error closes the sheet and shows on the intro.
 */
@Composable
fun NfcScanningSheet(coordinator: NfcCoordinator) {
    val progress by coordinator.nfcManager.progress.collectAsState()
    val readResult by coordinator.nfcManager.readResult.collectAsState()
    val readError by coordinator.nfcManager.error.collectAsState()
    val isUploading by coordinator.isUploading.collectAsState()
    val uploadStatus by coordinator.uploadStatus.collectAsState()

    // Keyed on the value, so the effect reruns only when a different result arrives; null is
    // skipped, and an equal result emitted again is not handled twice.
    LaunchedEffect(readResult) { readResult?.let(coordinator::handleReadSuccess) }
    LaunchedEffect(readError) { readError?.let(coordinator::handleReadError) }

    // Any phase other than these three shows the ready title.
    val title = when (progress.phase) {
        NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_authenticating)
        NfcReadPhase.READING -> stringResource(R.string.nfc_message_hold_still)
        NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_message_success)
        else -> stringResource(R.string.nfc_sheet_title_ready)
    }
    // Once uploading starts or a status exists, that wins over read progress. A status other than
    // the two known strings, or a null status while uploading, shows the processing text.
    val message = when {
        isUploading || uploadStatus != null -> stringResource(
            when (uploadStatus) {
                "nfc_upload_uploading" -> R.string.nfc_upload_uploading
                "nfc_upload_success" -> R.string.nfc_upload_success
                else -> R.string.nfc_upload_processing
            }
        )
        // Example: overallProgress 0.427 gives 42, because `toInt` truncates.
        progress.phase == NfcReadPhase.READING ->
            stringResource(R.string.nfc_sheet_reading_progress, (progress.overallProgress * 100).toInt())
        else -> stringResource(R.string.nfc_message_hold_document)
    }

    SdkBottomSheet(onDismiss = coordinator::dismissSheet) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_nfc_contactless),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = ThemeManager.primary,
            )
            Text(text = title, color = ThemeManager.primary, style = DiditTypography.title, textAlign = TextAlign.Center)
            Text(text = message, color = ThemeManager.secondary, style = DiditTypography.body, textAlign = TextAlign.Center)
            // The bar is shown only during reading and success; other phases have no progress to
            // show.
            if (progress.phase == NfcReadPhase.READING || progress.phase == NfcReadPhase.SUCCESS) {
                LinearProgressIndicator(
                    progress = { progress.overallProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeManager.button1,
                )
            }
            // Only Cancel is disabled during upload; the sheet's onDismiss calls `dismissSheet`
            // whatever the upload state.
            SecondaryButton(
                text = stringResource(R.string.common_cancel),
                onClick = coordinator::dismissSheet,
                enabled = !isUploading,
            )
        }
    }
}
