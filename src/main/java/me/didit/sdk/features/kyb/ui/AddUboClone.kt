package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

// UBO action that adds a copy of an existing party.
internal class AddUboClone(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>
) : (KybKeyPersonInput) -> Unit {
    /**
     * Appends the UBO copy at the end of keyPeople, leaving existing indices unchanged.
     */
    override fun invoke(person: KybKeyPersonInput) { keyPeople.add(clonePartyForSection(person, PartySection.UBO)) }
}
