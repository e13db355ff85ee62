/*
 * Immutable account profile where tfa is a boolean, and username, address and zipcode have
 * defaults, so constructors may omit them.
 */
package com.brilelia.nativeapp.feature.account

data class AccountProfile(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val country: String,
    val kycStatus: String,
    val tfa: Boolean,
    val username: String = "",
    val address: String = "",
    val zipcode: String = "",
)
