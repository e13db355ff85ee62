package com.brilelia.nativeapp.feature.account

/** One entry of the account's sign-in history; [date] is the server's timestamp as given. */
data class AccountActivity(
    val id: String,
    val date: String,
    val type: String,
    val ip: String,
)
