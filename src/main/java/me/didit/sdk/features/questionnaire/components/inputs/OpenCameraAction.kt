/*
 * Hides the source sheet, creates a temporary image URI, stores it in shared state and launches
 * the camera launcher with that URI as the output target.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val showSourceSheet: MutableState<Boolean>,
    private val cameraImageUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        showSourceSheet.value = false
        val uri = createTempImageUri(context)
        // Saved before launching because this launcher's result is only a Boolean, so the URI is
        // otherwise lost.
        cameraImageUri.value = uri
        cameraLauncher.launch(uri)
    }
}
