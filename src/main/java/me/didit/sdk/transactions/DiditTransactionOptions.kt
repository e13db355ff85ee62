package me.didit.sdk.transactions

/** Optional configuration for transactions. */
class DiditTransactionOptions(
    val baseUrl: String? = null,
    val autoLaunchAction: Boolean = true,
    val useNativeWalletOwnership: Boolean = true,
    val onTransactionUpdated: ((DiditTransactionResult) -> Unit)? = null,
)
