package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Payload for submitting KYB data.
 */
data class KybSubmitPayload(
    @SerializedName("company_data")
    val companyData: KybCompanyData? = null,

    @SerializedName("beneficiaries")
    val beneficiaries: List<KybBeneficiaryInput>? = null,

    @SerializedName("locale")
    val locale: String? = null
)
