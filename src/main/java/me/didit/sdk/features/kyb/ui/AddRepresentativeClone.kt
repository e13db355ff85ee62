package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

// Representative action that adds a copy of an existing party.
internal class AddRepresentativeClone(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>
) : (KybKeyPersonInput) -> Unit {
    /**
     * Appends the REPRESENTATIVE copy at the end, so indices of existing keyPeople entries stay
     * unchanged.
     */
    override fun invoke(person: KybKeyPersonInput) { keyPeople.add(clonePartyForSection(person, PartySection.REPRESENTATIVE)) }
}
