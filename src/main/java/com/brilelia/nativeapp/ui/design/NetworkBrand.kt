package com.brilelia.nativeapp.ui.design

/**
 * The network identifier from the API to a chain whose logo is bundled in the APK. `null` only when nothing can
 * properly resolve (then the neutral placeholder renders — an icon only, never a mismatched token picture).
 */
enum class NetworkBrand(val title: String) {
    BNB("BNB Smart Chain (BEP20)"),
    ETH("Ethereum (ERC20)"),
    BASE("Base"),
    ARB("Arbitrum One"),
    OP("Optimism"),
    POL("Polygon"),
    TRX("Tron (TRC20)"),
    SOL("Solana"),
    BTC("Bitcoin"),
    LTC("Litecoin"),
    DOGE("Dogecoin"),
    XRP("XRP Ledger"),
    ADA("Cardano"),
    AVAX("Avalanche C-Chain"),
    TON("TON"),
    BCH("Bitcoin Cash"),
    DOT("Polkadot"),
    ATOM("Cosmos"),
    ;

    companion object {
        /**
         * @param nativeAsset the asset symbol the API reported for this network. A network reported as `COIN` (the
         *   wallet's generic native label) resolves by the asset's own chain instead: TRON+COIN must show Tron, not
         *   an "Unknown network" placeholder. Only a conclusive asset symbol decides.
         */
        fun resolve(network: String, nativeAsset: String = ""): NetworkBrand? {
            // Trimming and uppercasing make matching case-insensitive, so " tron " and "Tron" both
            // resolve to TRX.
            val normalized = network.trim().uppercase()
            // A `COIN` network resolves through the asset symbol. A blank or "Coin" asset gives
            // null, so the recursion goes at most one level deep.
            if (normalized == "COIN") {
                val symbol = nativeAsset.trim().takeIf { it.isNotBlank() && !it.equals("Coin", ignoreCase = true) }
                    ?: return null
                return resolve(symbol, "")
            }
            // Unknown labels give null instead of a guess. An inner space is kept, so only
            // "ARBITRUM ONE" with one space matches.
            return when (normalized) {
                "SOL", "SOLANA", "SPL" -> SOL
                "BTC", "BITCOIN" -> BTC
                "ETH", "ETHEREUM", "ERC20" -> ETH
                "TRX", "TRON", "TRC20" -> TRX
                "BSC", "BNB", "BEP20", "BSC20" -> BNB
                "POLYGON", "POL", "POL20", "MATIC" -> POL
                "ARBITRUM", "ARBITRUM ONE", "ARB", "ARB20" -> ARB
                "BASE", "BASE20" -> BASE
                "OP", "OPT", "OPTIMISM", "OP20", "OPT20" -> OP
                "AVAX", "AVAXC", "CCHAIN" -> AVAX
                "LTC" -> LTC
                "DOGE" -> DOGE
                "XRP" -> XRP
                "ADA" -> ADA
                "TON" -> TON
                "BCH" -> BCH
                "DOT" -> DOT
                "ATOM" -> ATOM
                else -> null
            }
        }
    }
}
