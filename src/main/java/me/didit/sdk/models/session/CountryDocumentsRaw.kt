/*
 * Gson fills this from JSON whose short keys name one country's seven document slots. A key
 * missing from the JSON leaves its slot null.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * CountryDocuments.from reads each property by name, so the value under key "DL" ends up in
 * driversLicense.
 */
data class CountryDocumentsRaw(
    @SerializedName("P") val passport: DocumentDetailsRaw? = null,
    @SerializedName("DL") val driversLicense: DocumentDetailsRaw? = null,
    @SerializedName("ID") val idCard: DocumentDetailsRaw? = null,
    @SerializedName("RP") val residencePermit: DocumentDetailsRaw? = null,
    @SerializedName("HIC") val healthInsuranceCard: DocumentDetailsRaw? = null,
    @SerializedName("TC") val taxCard: DocumentDetailsRaw? = null,
    @SerializedName("SSC") val socialSecurityCard: DocumentDetailsRaw? = null
)
