/*
 * Converts raw proof-of-address document settings into a typed form with a Boolean flag.
 */
package me.didit.sdk.models.session

data class PoaDocumentDetails(
    val enabled: Boolean,
    val ageMonths: Int?
) {
    companion object {
        fun from(raw: PoaDocumentDetailsRaw?): PoaDocumentDetails? {
            if (raw == null) return null
            // Only an integer flag of exactly 1 means enabled.
            return PoaDocumentDetails(
                enabled = raw.enabled == 1,
                ageMonths = raw.ageMonths
            )
        }
    }
}
