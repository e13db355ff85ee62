/*
 * Converts wire-format DocumentDetailsRaw into DocumentDetails, mapping the integer enabled flag
 * to a Boolean and a missing subtypes list to an empty one.
 */
package me.didit.sdk.models.session

/** Details for the document method. */
data class DocumentDetails(
    val enabled: Boolean,
    val expirationCheckMode: String?,
    val preferredCharacters: String?,
    val subtypes: List<String>,
) {
    companion object {
        /**
         * A null raw value yields null; enabled is true only for exactly 1.
         */
        fun from(raw: DocumentDetailsRaw?): DocumentDetails? = raw?.let {
            DocumentDetails(
                enabled = it.enabled == 1,
                expirationCheckMode = it.expirationCheckMode,
                preferredCharacters = it.preferredCharacters,
                subtypes = it.subtypes.orEmpty(),
            )
        }
    }
}
