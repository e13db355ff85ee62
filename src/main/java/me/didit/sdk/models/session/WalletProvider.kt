package me.didit.sdk.models.session

/**
 * A single wallet provider configured for this workflow.
 *
 * @property id Stable provider id.
 * @property name Display name; falls back to [id] when missing or blank.
 * @property availability Availability of the provider.
 */
data class WalletProvider(
    val id: String,
    val name: String,
    val availability: WalletAvailability = WalletAvailability.AVAILABLE,
) {
    val isComingSoon: Boolean get() = availability == WalletAvailability.COMING_SOON

    companion object {
        /**
         * A null, empty or whitespace-only name shows the id instead. For example, name "  " with
         * id "abc" displays "abc".
         */
        fun from(raw: WalletProviderRaw): WalletProvider = WalletProvider(
            id = raw.id,
            name = raw.name?.takeIf { it.isNotBlank() } ?: raw.id,
            availability = WalletAvailability.from(raw.availability),
        )
    }
}
