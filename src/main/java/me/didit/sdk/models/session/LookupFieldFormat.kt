/*
 * Holds the input rules of a lookup field, built by from out of the nullable wire form
 * LookupFieldFormatRaw.
 */
package me.didit.sdk.models.session

data class LookupFieldFormat(
    val digitsOnly: Boolean = false,
    val minLen: Int? = null,
    val maxLen: Int? = null,
    val checksum: String? = null,
    val regex: String? = null,
    val uppercase: Boolean = false,
) {
    companion object {
        /**
         * A null raw gives null; missing flags become false, while lengths, checksum and regex
         * stay as given, null included.
         */
        fun from(raw: LookupFieldFormatRaw?): LookupFieldFormat? {
            if (raw == null) return null
            return LookupFieldFormat(
                digitsOnly = raw.digitsOnly == true,
                minLen = raw.minLen,
                maxLen = raw.maxLen,
                checksum = raw.checksum,
                regex = raw.regex,
                uppercase = raw.uppercase == true,
            )
        }
    }
}
