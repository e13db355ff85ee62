package me.didit.sdk.features.idmethods

import me.didit.sdk.R

/**
 * Resolves the brand artwork for a wallet-login provider.
 *
 * Providers for which the SDK bundles a logo resolve to that Drawable. Unknown providers resolve to
 * `imageResId == null` + 1-2 letter initials.
 */
internal object WalletBrands {
    /**
     * Drawable resource for each bundled wallet logo, keyed by providerId.
     */
    private val ARTWORK: Map<String, Int> =
        mapOf(
            "mitid" to R.drawable.wallet_mitid,
            "bankid_se" to R.drawable.wallet_bankid_se,
            "bankid_no" to R.drawable.wallet_bankid_no,
            "bankid" to R.drawable.wallet_bankid_se,
            "itsme" to R.drawable.wallet_itsme,
            "uae_pass" to R.drawable.wallet_uae_pass,
            "uaepass" to R.drawable.wallet_uae_pass,
            "vipps" to R.drawable.wallet_vipps,
            "buypass" to R.drawable.wallet_buypass,
            "govbr" to R.drawable.wallet_govbr,
            "eudi" to R.drawable.wallet_eudi,
            "idin" to R.drawable.wallet_idin,
            "freja" to R.drawable.wallet_freja,
            "frejaid" to R.drawable.wallet_freja,
            "smart_id" to R.drawable.wallet_smart_id,
            "id_austria" to R.drawable.wallet_id_austria,
            "france_identite" to R.drawable.wallet_france_identite,
            "mobywatel" to R.drawable.wallet_mobywatel,
            "gov_pt" to R.drawable.wallet_gov_pt,
            "gov_gr_wallet" to R.drawable.wallet_gov_gr_wallet,
            "cieid" to R.drawable.wallet_cieid,
            "eparaksts_mobile" to R.drawable.wallet_eparaksts_mobile,
            "roeid" to R.drawable.wallet_roeid,
            "singpass" to R.drawable.wallet_singpass,
            "diia" to R.drawable.wallet_diia,
            "nafath" to R.drawable.wallet_nafath,
            "mygov_be" to R.drawable.wallet_mygov_be,
            "midni" to R.drawable.wallet_midni,
            "digid" to R.drawable.wallet_digid,
            "ausweisapp" to R.drawable.wallet_ausweisapp,
            "personalausweis" to R.drawable.wallet_ausweisapp,
            "edoklady_cz" to R.drawable.wallet_edoklady_cz,
            "certilia" to R.drawable.wallet_certilia,
            "gouvid" to R.drawable.wallet_gouvid,
            "dap" to R.drawable.wallet_dap,
            "mygovid" to R.drawable.wallet_mygovid,
            "eosebna" to R.drawable.wallet_eosebna,
            "edoklady_sk" to R.drawable.wallet_edoklady_sk,
            "govuk_one_login" to R.drawable.wallet_govuk_one_login,
            "evrotrust" to R.drawable.wallet_evrotrust,
            "minid" to R.drawable.wallet_minid,
        )

    /**
     * Artwork lookup is an exact, case-sensitive key match, and several aliases share one
     * drawable. An unmatched id gets a null image plus initials. A non-null providerName is always
     * used for initials, even when it yields no letters.
     */
    private const val FALLBACK_INITIALS = "ID"

    /**
     * Resolve the brand for a provider, by id, with an optional [providerName]
     * used to derive the fallback initials.
     */
    fun brand(
        providerId: String,
        providerName: String? = null,
    ): WalletBrand =
        WalletBrand(
            imageResId = ARTWORK[providerId],
            initials = initials(providerName ?: providerId),
        )

    /**
     * Build 1–2 letter uppercase initials from the first letters of the name (non-letters
     * stripped). Yields [FALLBACK_INITIALS] for an empty/non-alphabetic name.
     */
    private fun initials(source: String): String {
        // This takes the first two letters anywhere in the string, not word initials. "UAE Pass"
        // gives "UA", and "Smart-ID" gives "SM" after uppercasing. isLetter also keeps non-Latin
        // letters.
        val letters = source.filter { it.isLetter() }.take(2)
        // This applies when the source has no letters, e.g. "123" yields "ID". Kotlin's
        // uppercase() is locale-invariant.
        return if (letters.isEmpty()) FALLBACK_INITIALS else letters.uppercase()
    }
}
