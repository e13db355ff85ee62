/*
 * Value type pairing an id with base and quote strings.
 */
package com.brilelia.nativeapp.ui

internal data class RecentPair(val id: String, val base: String, val quote: String)
