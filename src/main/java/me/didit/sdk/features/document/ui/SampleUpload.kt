/*
 * Uploads a sandbox sample document's bytes through the upload manager, tagging the request with
 * the sample's document type, country and slug.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.models.session.ImageCaptureMethod

internal class SampleUpload(
    private val uploadManager: DocumentUploadManager,
    private val data: ByteArray,
    private val sample: SandboxSampleDocument,
    private val isBack: Boolean,
) {
    /**
     * Suspends until the upload returns; the bytes are always labelled JPEG with the upload
     * capture method, and isBack picks the side.
     */
    suspend fun run() {
        uploadManager.uploadDocument(
            data = data,
            mimeType = "image/jpeg",
            documentType = sample.documentType,
            countryCode = sample.country,
            captureMethod = ImageCaptureMethod.UPLOAD,
            isBack = isBack,
            sandboxSample = sample.slug,
        )
    }
}
