/*
 * No-argument callback that passes the state fixed at construction to the selection callback.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

private class StateSelectAction(
    private val onStateSelected: (UsState) -> Unit,
    private val state: UsState,
) : () -> Unit {
    override fun invoke() = onStateSelected(state)
}
