package me.didit.sdk.models.session

/**
 * Public configuration for the Wallet verification method.
 *
 * @property enabled True when the method is enabled.
 * @property fallbackToDocument True when falling back to the document flow is allowed.
 * @property providers Configured wallet providers.
 */
data class WalletMethodConfig(
    val enabled: Boolean,
    val fallbackToDocument: Boolean,
    val providers: List<WalletProvider>,
) {
    companion object {
        val DISABLED = WalletMethodConfig(
            enabled = false,
            fallbackToDocument = false,
            providers = emptyList(),
        )

        fun from(raw: WalletMethodConfigRaw?): WalletMethodConfig {
            // A missing wallet block means no wallet method: disabled, no fallback, no providers.
            if (raw == null) return DISABLED
            // Null flags count as false, so only an explicit true turns a feature on.
            return WalletMethodConfig(
                enabled = raw.enabled == true,
                fallbackToDocument = raw.fallbackToDocument == true,
                providers = raw.providers?.map(WalletProvider::from) ?: emptyList(),
            )
        }
    }
}
