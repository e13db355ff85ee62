/*
 * Turns the nullable, Gson-read IdLookupMethodConfigRaw into a config whose flags and field list
 * are never null; from maps an absent raw config to the shared DISABLED value and otherwise builds
 * a fresh config field by field.
 */
package me.didit.sdk.models.session

/**
 * Per-method ID lookup config; [DISABLED] when no raw config is present.
 */
public data class IdLookupMethodConfig(
    val enabled: Boolean,
    val needsSelfie: Boolean,
    val maxAttempts: Int?,
    val fallbackToDocument: Boolean,
    val consent: String?,
    val requestFields: List<LookupRequestField>,
) {
    internal companion object {
        val DISABLED: IdLookupMethodConfig = IdLookupMethodConfig(
            enabled = false,
            needsSelfie = false,
            maxAttempts = null,
            fallbackToDocument = false,
            consent = null,
            requestFields = emptyList(),
        )

        fun from(raw: IdLookupMethodConfigRaw?): IdLookupMethodConfig {
            if (raw == null) return DISABLED
            // Each null Boolean becomes false (so enabled = null reads as disabled), a null
            // request_fields list becomes empty, and maxAttempts and consent stay nullable.
            return IdLookupMethodConfig(
                enabled = raw.enabled == true,
                needsSelfie = raw.needsSelfie == true,
                maxAttempts = raw.maxAttempts,
                fallbackToDocument = raw.fallbackToDocument == true,
                consent = raw.consent,
                requestFields = raw.requestFields?.map { LookupRequestField.from(it) } ?: emptyList(),
            )
        }
    }
}
