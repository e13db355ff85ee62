/*
 * A notice with numeric id, title, body text and an error flag that defaults to false.
 */
package com.brilelia.nativeapp.feature.spot

data class SpotNotice(
    val id: Long,
    val title: String,
    val body: String,
    val error: Boolean = false
)
