/*
 * Hides the source sheet and launches the visual media picker restricted to images, with the
 * resulting Uri delivered to the launcher's callback.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

internal class OpenGalleryAction(
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourceSheet.value = false
        // ImageOnly excludes videos from the picker; when the user cancels, the launcher's result
        // is a null Uri.
        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
