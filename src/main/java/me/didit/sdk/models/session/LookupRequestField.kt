/*
 * Builds a lookup request field from its raw form, filling defaults and converting the format
 * through LookupFieldFormat.from.
 */
package me.didit.sdk.models.session

/**
 * Per-field input requirement of a lookup request.
 */
data class LookupRequestField(
    val key: String,
    val label: String,
    val required: Boolean,
    val format: LookupFieldFormat?,
    val error: String?,
    val options: List<String>,
    val hint: String?,
) {
    companion object {
        /**
         * A missing label reuses the key, required holds only for an explicit true, and absent
         * options become an empty list.
         */
        fun from(raw: LookupRequestFieldRaw): LookupRequestField {
            return LookupRequestField(
                key = raw.key,
                label = raw.label ?: raw.key,
                required = raw.required == true,
                format = LookupFieldFormat.from(raw.format),
                error = raw.error,
                options = raw.options ?: emptyList(),
                hint = raw.hint,
            )
        }
    }
}
