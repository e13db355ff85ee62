/*
 * Maps each proof-of-address document type to its wire string, English label, icon name and
 * Android drawable and string resources. Gson reads the SerializedName strings, while from matches
 * the same value text ignoring case. The three when lookups cover all four entries without an else
 * branch, so a new entry needs a branch in each.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** POA document types. */
enum class POADocumentType(val value: String, val displayName: String) {
    @SerializedName("UTILITY_BILL") UTILITY_BILL("UTILITY_BILL", "Utility Bill"),
    @SerializedName("BANK_STATEMENT") BANK_STATEMENT("BANK_STATEMENT", "Bank Statement"),
    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT") GOVERNMENT_ISSUED_DOCUMENT("GOVERNMENT_ISSUED_DOCUMENT", "Government Issued Document"),
    @SerializedName("OTHER_POA_DOCUMENT") OTHER_POA_DOCUMENT("OTHER_POA_DOCUMENT", "Other");

    companion object {
        /**
         * Because case is ignored, "utility_bill" gives UTILITY_BILL; text that matches no entry
         * yields null.
         */
        fun from(value: String): POADocumentType? = entries.find { it.value.equals(value, true) }
    }

    /** Icon name for this document type. */
    val iconName: String get() = when (this) {
        UTILITY_BILL -> "house"
        BANK_STATEMENT -> "bank"
        // The last two entries share the receipt-text icon, here and in iconResId.
        GOVERNMENT_ISSUED_DOCUMENT -> "receipt-text"
        OTHER_POA_DOCUMENT -> "receipt-text"
    }

    /** Android drawable resource ID. */
    val iconResId: Int get() = when (this) {
        UTILITY_BILL -> me.didit.sdk.R.drawable.ic_house
        BANK_STATEMENT -> me.didit.sdk.R.drawable.ic_bank
        GOVERNMENT_ISSUED_DOCUMENT -> me.didit.sdk.R.drawable.ic_receipt_text
        OTHER_POA_DOCUMENT -> me.didit.sdk.R.drawable.ic_receipt_text
    }

    /** String resource ID for localized display name. */
    val displayNameResId: Int get() = when (this) {
        UTILITY_BILL -> me.didit.sdk.R.string.poa_doc_utility_bill
        BANK_STATEMENT -> me.didit.sdk.R.string.poa_doc_bank_statement
        GOVERNMENT_ISSUED_DOCUMENT -> me.didit.sdk.R.string.poa_doc_government_document
        OTHER_POA_DOCUMENT -> me.didit.sdk.R.string.poa_doc_other
    }
}
