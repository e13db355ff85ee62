package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.models.kyb.KybKeyPersonInput

/**
 * Save handler for the party editor. Either replaces the party at
 * [editingIndex] or appends a new one. Closes the editor afterwards.
 */
private class KeyPeopleSaveAction(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val editingIndex: MutableState<Int>,
    private val showEditor: MutableState<Boolean>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // A non-negative index means a row is being edited, and it must still be in range or the
        // set throws. A negative index appends a new party.
        if (editingIndex.value >= 0) {
            keyPeople[editingIndex.value] = person
        } else {
            keyPeople.add(person)
        }
        showEditor.value = false
    }
}
