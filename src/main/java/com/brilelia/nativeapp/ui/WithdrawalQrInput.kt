/*
 * Fills a withdrawal destination from a QR code, either from a photo taken into a private cache
 * file or from a picked image. Both paths end in read, which decodes with readWithdrawalQr for the
 * given network. While decoding, busy disables the buttons, and the result is stored as either the
 * address or an error message. The camera path checks or requests CAMERA permission before
 * launchCapture creates the temp file, and the camera callback then checks and deletes that file.
 * A decoded address opens WithdrawalScanReview, and onAddress fires only from its confirm button.
 */
package com.brilelia.nativeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.brilelia.nativeapp.feature.funding.readWithdrawalQr
import com.brilelia.nativeapp.ui.design.StatusNote
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * On-device QR capture/import for the withdrawal screen. It uses system camera capture and Android's document picker;
 * a scanned address is only shown for review and is passed on when the user chooses to use it.
 */
@Composable
fun WithdrawalQrInput(network: String, enabled: Boolean, onAddress: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved across activity recreation so the pending capture path survives while the camera app
    // is in front; the other states are plain remember and reset on recreation.
    val capturePath = rememberSaveable { mutableStateOf<String?>(null) }
    val scanned = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // owned is a capture file this screen created, deleted in finally whether decoding succeeds or
    // fails; picked documents pass null, so nothing outside the cache is deleted.
    fun read(uri: Uri, owned: File? = null) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                scanned.value = readWithdrawalQr(context, uri, network)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a job stopped by leaving composition is not reported
                // as a read error.
                throw failure
            } catch (failure: Exception) {
                // A failure with a null message falls back to the generic text.
                error.value = failure.message ?: "QR could not be read."
            } finally {
                busy.value = false
                owned?.delete()
            }
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val dir = File(context.cacheDir, "withdrawal-qr")
        // Only accept a capture file that lives in our own cache directory.
        val captured = capturePath.value?.let(::File)
            ?.takeIf { it.parentFile?.canonicalPath == dir.canonicalPath }
        // Cleared before branching so a later camera result cannot reuse this path.
        capturePath.value = null
        // When the user backs out of the camera, saved is false and the empty temp file is removed
        // instead of decoded.
        if (saved && captured != null) {
            read(
                FileProvider.getUriForFile(context, "${context.packageName}.withdrawal-qr", captured),
                captured,
            )
        } else captured?.delete()
    }
    // Any failure here, whether creating the directory or temp file, building the FileProvider URI
    // or launching the camera, lands in catch, which deletes the temp file if its path was already
    // recorded.
    fun launchCapture() = try {
        val dir = File(context.cacheDir, "withdrawal-qr").apply { mkdirs() }
        val output = File.createTempFile("capture-", ".jpg", dir)
        capturePath.value = output.absolutePath
        cameraLauncher.launch(
            FileProvider.getUriForFile(context, "${context.packageName}.withdrawal-qr", output),
        )
    } catch (_: Exception) {
        capturePath.value?.let { File(it).delete() }
        capturePath.value = null
        error.value = "Camera unavailable. Choose a QR image instead."
    }
    // Reached only when the permission check in the Scan button fails; a grant goes straight on to
    // launchCapture.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCapture() else error.value = "Camera access denied. You can choose a QR image or type the address."
    }
    // The picker returns null when cancelled, and then nothing is read.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::read)
    }

    Column {
        Row {
            TextButton(onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    launchCapture()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }, enabled = enabled && !busy.value) { Text("Scan QR") }
            TextButton(onClick = { openLauncher.launch(arrayOf("image/*")) }, enabled = enabled && !busy.value) { Text("Choose QR image") }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { StatusNote(it, error = true) }
    }
    // The dialog stays open while scanned holds an address; both actions clear it, and only Use
    // passes the address on.
    scanned.value?.let { address ->
        WithdrawalScanReview(
            address = address,
            network = network,
            onDismiss = { scanned.value = null },
            onUse = {
                scanned.value = null
                onAddress(address)
            },
        )
    }
}

/**
 * Shows the network and address for confirmation; closing the dialog and Re-scan both call
 * onDismiss, which only closes it, so a new scan is started from the buttons again.
 */
@Composable fun WithdrawalScanReview(address: String, network: String, onDismiss: () -> Unit, onUse: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onUse) { Text("Use destination") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Re-scan") } },
        title = { Text("Destination detected") },
        text = {
            Text(
                "Network: $network\n$address\nCheck the destination. Enter any required memo separately. Scanning does not submit a withdrawal.",
            )
        },
    )
}
