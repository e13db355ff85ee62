package me.didit.sdk.features.kyb.ui

/** Trims and lowercases one part of a party fingerprint. */
private object FingerprintNormalizer : (String) -> CharSequence {
    /**
     * Trimming and lowercasing make " Ana " and "ana" give the same fingerprint part.
     */
    override fun invoke(value: String): String = value.trim().lowercase()
}
