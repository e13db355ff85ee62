/*
 * One priced conversion offer, with amounts kept as text and an expiry time that is checked before
 * the offer is submitted.
 */
package com.brilelia.nativeapp.feature.convert

data class ConversionQuote(
    val id: String,
    val from: String,
    val to: String,
    val amount: String,
    val receive: String,
    val fee: String,
    val tax: String,
    val expiresAt: Long
)
