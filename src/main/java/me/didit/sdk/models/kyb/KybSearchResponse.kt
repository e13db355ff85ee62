package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Response from a company search.
 */
data class KybSearchResponse(
    @SerializedName("companies")
    val companies: List<KybCompanySearchResult>,

    @SerializedName("pagination")
    val pagination: KybSearchPagination,

    @SerializedName("search_status")
    val searchStatus: String? = null,

    @SerializedName("search_resolved")
    val searchResolved: Boolean,

    @SerializedName("searched_by")
    val searchedBy: String? = null
)
