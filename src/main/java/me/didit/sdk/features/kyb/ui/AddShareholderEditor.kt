/*
 * Opens the party editor for a new shareholder as a no-argument callback; openAddEditor gets the
 * shared editing-index, section and visibility holders plus SHAREHOLDER.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.PartySection

// Shareholder action that opens an empty party editor.
internal class AddShareholderEditor(
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { openAddEditor(editingIndex, editorSection, showEditor, PartySection.SHAREHOLDER) }
}
