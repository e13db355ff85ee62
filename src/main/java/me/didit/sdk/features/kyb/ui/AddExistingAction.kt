/*
 * Binds one person to a callback, giving a no-argument action that passes that person.
 */
package me.didit.sdk.features.kyb.ui

import me.didit.sdk.models.kyb.KybKeyPersonInput

private class AddExistingAction(
    private val onAddExisting: (KybKeyPersonInput) -> Unit,
    private val person: KybKeyPersonInput,
) : () -> Unit {
    override fun invoke() {
        onAddExisting(person)
    }
}
