/*
 * A tradable currency pair, with optional icon values that are empty when there are none.
 */
package com.brilelia.nativeapp.feature.convert

data class ConvertPair(
    val from: String,
    val to: String,
    val fromIcon: String = "",
    val toIcon: String = ""
)
