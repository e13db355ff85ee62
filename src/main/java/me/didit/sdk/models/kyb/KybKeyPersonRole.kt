/*
 * Maps each key-party role to its wire string; Gson reads the annotation while from() reads value,
 * so the two must stay equal.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Role that a key party plays at the company. */
enum class KybKeyPersonRole(val value: String) {
    /**
     * Editing a constant's annotation without its value (or the reverse) makes Gson and from()
     * disagree on that role.
     */
    @SerializedName("director")
    DIRECTOR("director"),
    @SerializedName("non_executive_director")
    NON_EXECUTIVE_DIRECTOR("non_executive_director"),
    @SerializedName("secretary")
    SECRETARY("secretary"),
    @SerializedName("chairman")
    CHAIRMAN("chairman"),
    @SerializedName("ubo")
    UBO("ubo"),
    @SerializedName("shareholder")
    SHAREHOLDER("shareholder"),
    @SerializedName("representative")
    REPRESENTATIVE("representative"),
    @SerializedName("founder")
    FOUNDER("founder"),
    @SerializedName("legal_advisor")
    LEGAL_ADVISOR("legal_advisor"),
    @SerializedName("authorized_signatory")
    AUTHORIZED_SIGNATORY("authorized_signatory"),
    @SerializedName("trustee")
    TRUSTEE("trustee"),
    @SerializedName("beneficiary")
    BENEFICIARY("beneficiary"),
    @SerializedName("settlor")
    SETTLOR("settlor"),
    @SerializedName("protector")
    PROTECTOR("protector"),
    @SerializedName("other")
    OTHER("other");

    companion object {
        /**
         * Compares ignoring case and returns the first match, so "Ubo" yields UBO, while an
         * unlisted string returns null instead of throwing.
         */
        fun from(value: String): KybKeyPersonRole? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
