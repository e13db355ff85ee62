package me.didit.sdk.transactions

/** Transaction details. */
data class DiditTransactionInfo(
    val direction: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val currencyType: String? = null,
    val amountInDefaultCurrency: Double? = null,
    val defaultCurrencyCode: String? = null,
    val paymentDetails: String? = null,
    val paymentTxnId: String? = null,
    val type: String? = null,
    val cryptoParams: Map<String, Any>? = null,
)
