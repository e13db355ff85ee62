/*
 * Loads the bundled sample invoice drawable as JPEG bytes and uploads them under the given key in
 * a coroutine on the supplied scope.
 */
package me.didit.sdk.features.documentai.ui

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.R
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader

internal class UploadSampleInvoiceAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val uploadManager: DocumentAiUploadManager,
    private val activeKey: String
) : () -> Unit {
    override fun invoke() {
        // The drawable is read on the calling thread before any coroutine starts. A null result
        // ends invoke with no upload and no signal.
        val sample = SandboxSampleLoader.loadJpegBytes(
            context,
            R.drawable.sandbox_sample_docai_invoice
        ) ?: return
        // invoke returns at once; the upload runs later on the scope and is cancelled along with
        // it.
        scope.launch {
            uploadManager.uploadDocument(activeKey, sample, "image/jpeg")
        }
    }
}
