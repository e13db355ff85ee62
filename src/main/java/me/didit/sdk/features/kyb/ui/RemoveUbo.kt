/*
 * Removes a party from the UBO section by passing its five captured values, the person and UBO to
 * handleRemove.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

// UBO removal callback.
internal class RemoveUbo(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val removedPartySections: SnapshotStateMap<String, Set<PartySection>>,
    private val uboEnabled: Boolean,
    private val shareholderEnabled: Boolean,
    private val invalidPartyIndex: MutableState<Int>
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // uboEnabled and shareholderEnabled are plain Booleans fixed at construction, so a changed
        // flag needs a new instance, while the list, map and index are shared state.
        handleRemove(keyPeople, removedPartySections, uboEnabled, shareholderEnabled, invalidPartyIndex, person, PartySection.UBO)
    }
}
