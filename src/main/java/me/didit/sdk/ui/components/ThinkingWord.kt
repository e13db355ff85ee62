package me.didit.sdk.ui.components

/**
 * Pairing of a word's characters with its start index.
 */
internal data class ThinkingWord(
    val chars: List<Char>,
    val startIndex: Int,
)
