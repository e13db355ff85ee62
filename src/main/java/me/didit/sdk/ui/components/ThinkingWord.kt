package me.didit.sdk.ui.components

/**
 * File-private pairing of a word's characters with its start index.
 */
private data class ThinkingWord(
    val chars: List<Char>,
    val startIndex: Int,
)
