/*
 * Uploads raw bytes through the manager, always labelled as JPEG.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaUploadManager

internal suspend fun uploadSampleDocument(manager: PoaUploadManager, data: ByteArray) {
    manager.uploadDocument(data, "image/jpeg")
}
