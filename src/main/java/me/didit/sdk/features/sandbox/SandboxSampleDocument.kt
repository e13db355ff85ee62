package me.didit.sdk.features.sandbox

import androidx.annotation.DrawableRes
import me.didit.sdk.models.DocumentType

/**
 * One bundled sample document for sandbox sessions. Each entry maps to a
 * `(country, document_type)` pair, plus the Android drawable resources for
 * the front (and back, for two-sided IDs).
 */
internal data class SandboxSampleDocument(
    /** Backend slug. */
    val slug: String,
    /** ISO-3166-1 alpha-3 country code. */
    val country: String,
    val documentType: DocumentType,
    @DrawableRes val frontRes: Int,
    @DrawableRes val backRes: Int? = null,
)
