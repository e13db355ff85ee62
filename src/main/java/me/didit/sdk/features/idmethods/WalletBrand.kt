package me.didit.sdk.features.idmethods

/**
 * The brand asset for a wallet-login provider.
 *
 * @property imageResId the bundled wallet logo, or null when the SDK ships no artwork for the
 *   provider.
 * @property initials 1–2 letter fallback shown beside/instead of the logo.
 */
internal data class WalletBrand(
    val imageResId: Int?,
    val initials: String,
)
