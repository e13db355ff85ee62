/*
 * Hides the source sheet and opens the document launcher with a MIME filter chosen from
 * isImageType.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenDocumentAction(
    private val documentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val isImageType: Boolean,
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourceSheet.value = false
        val mimeType = if (isImageType) "image/*" else "*/*"
        documentLauncher.launch(mimeType)
    }
}
