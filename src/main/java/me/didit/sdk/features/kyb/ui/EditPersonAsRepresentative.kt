/*
 * Callback for editing a representative row: it sets invalidPartyIndex to -1, then finds the
 * person's position in keyPeople and opens the editor at that index with the REPRESENTATIVE
 * section.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

// Edit handler for an existing representative row.
internal class EditPersonAsRepresentative(
    private val invalidPartyIndex: MutableState<Int>,
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // The index is looked up on every call, so it follows rows that moved after this object
        // was built.
        invalidPartyIndex.value = -1; openEditEditor(editingIndex, editorSection, showEditor, indexOfParty(keyPeople, person), PartySection.REPRESENTATIVE)
    }
}
