/*
 * Typed settings for one document subtype, with an optional maximum age in months.
 */
package me.didit.sdk.models.session

data class PoaSubtypeConfig(
    val enabled: Boolean,
    val maxAgeMonths: Int?
)
