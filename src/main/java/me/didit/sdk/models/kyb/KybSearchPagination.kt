package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Paging of a company search. */
data class KybSearchPagination(
    @SerializedName("page") val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 0,
    @SerializedName("total") val total: Int = 0,
)
