/*
 * Opens the party editor for a new representative as a no-argument callback, handing openAddEditor
 * the three shared state holders and the section fixed to REPRESENTATIVE.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.PartySection

// Representative action that opens an empty party editor.
internal class AddRepresentativeEditor(
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { openAddEditor(editingIndex, editorSection, showEditor, PartySection.REPRESENTATIVE) }
}
