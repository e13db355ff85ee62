/*
 * Checks each key person against the role settings. The first failing row is flagged in a shared
 * index state and toasted; otherwise a snapshot of the list is submitted in a coroutine.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/**
 * Final-submit handler for the Key People confirmation step. Validates
 * every row and toasts the first validation failure; otherwise launches
 * [KybCoordinator.submitKeyPeople].
 */
private class KeyPeopleSubmitAction(
    private val coordinator: KybCoordinator,
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val roleSettings: List<KybRoleSettingRaw>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val invalidPartyIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        coordinator.clearError()
        val firstInvalid = keyPeople.indexOfFirst {
            validatePartyInput(it, roleSettings) != null
        }
        // Reset before deciding, so a row flagged by an earlier attempt stops being marked once it
        // passes.
        invalidPartyIndex.value = -1
        if (firstInvalid >= 0) {
            // Flag the first invalid party and toast its validation message.
            invalidPartyIndex.value = firstInvalid
            val person = keyPeople[firstInvalid]
            // The failing row is validated again to get its message; the empty fallback only
            // satisfies the nullable type.
            val msg = validatePartyInput(person, roleSettings) ?: ""
            // A party with neither name set is labelled Untitled, giving "Untitled: <message>".
            val partyName = person.fullName ?: person.companyName ?: "Untitled"
            Toast.makeText(
                context,
                "$partyName: $msg",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // toList copies the state list, so later edits don't change the payload being sent.
        val payload = KybKeyPeopleSubmitPayload(keyPeople.toList())
        scope.launch { coordinator.submitKeyPeople(payload) }
    }
}
