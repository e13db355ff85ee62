package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

// Shareholder action that adds a copy of an existing party.
internal class AddShareholderClone(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>
) : (KybKeyPersonInput) -> Unit {
    /**
     * Appends the SHAREHOLDER copy at the end, so existing keyPeople indices stay valid.
     */
    override fun invoke(person: KybKeyPersonInput) { keyPeople.add(clonePartyForSection(person, PartySection.SHAREHOLDER)) }
}
