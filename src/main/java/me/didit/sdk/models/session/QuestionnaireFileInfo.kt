/*
 * Holds one questionnaire file upload: its URI, name, MIME type, raw bytes and a mutable optional
 * password.
 */
package me.didit.sdk.models.session

import android.net.Uri

/**
 * File upload information
 */
data class QuestionnaireFileInfo(
    val id: String,
    val fileUri: Uri,
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
    var password: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuestionnaireFileInfo) return false
        // Equality uses only id, ignoring bytes and password, so hashCode below hashes only id to
        // stay consistent with it.
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
