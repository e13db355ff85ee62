package me.didit.sdk.models.session

/**
 * Country-specific configuration for the ID verification methods.
 */
data class CountryIdMethods(
    /** Country code this configuration applies to. */
    val country: String,
    /** Whether the document capture/upload step is enabled. */
    val documentEnabled: Boolean,
    /** Official-government-database lookup. */
    val idLookup: IdLookupMethodConfig,
    /** Wallet-based flow. */
    val wallet: WalletMethodConfig,
) {
    /**
     * The wire layer's own country value wins over the map key, so a converted entry's country can
     * differ from its key in fromMap. A null map stays null, while an empty map gives an empty
     * map. A missing document block leaves the document step enabled.
     */
    internal companion object {
        /** Build a document-only config with lookup and wallet disabled. */
        fun documentOnly(country: String): CountryIdMethods = CountryIdMethods(
            country = country,
            documentEnabled = true,
            idLookup = IdLookupMethodConfig.DISABLED,
            wallet = WalletMethodConfig.DISABLED,
        )

        /**
         * Convert the wire layer's [CountryIdMethodsRaw] into this public type.
         * [country] is used when the raw value carries none; the document step
         * defaults to enabled.
         */
        fun from(raw: CountryIdMethodsRaw, country: String): CountryIdMethods =
            CountryIdMethods(
                country = raw.country ?: country,
                documentEnabled = raw.document?.enabled ?: true,
                idLookup = IdLookupMethodConfig.from(raw.idLookup),
                wallet = WalletMethodConfig.from(raw.wallet),
            )

        /** Bulk-convert a map of raw countries, using each key as the fallback country. */
        fun fromMap(raw: Map<String, CountryIdMethodsRaw>?): Map<String, CountryIdMethods>? =
            raw?.mapValues { (key, value) -> from(value, country = key) }
    }
}
