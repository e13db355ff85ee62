/*
 * No-argument callback that puts the role state back to the value given at construction and clears
 * any stored "role" field error.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

private class KeyPersonEditorRoleReset(
    private val r: String,
    private val roleState: MutableState<String>,
    private val fieldErrorsState: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        roleState.value = r
        // Subtracting a key builds a new map, so the state receives a new value; if no "role"
        // entry exists, the contents stay the same.
        fieldErrorsState.value = fieldErrorsState.value - "role"
    }
}
