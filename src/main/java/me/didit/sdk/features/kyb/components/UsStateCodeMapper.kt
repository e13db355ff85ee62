package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

/**
 * Uses the state's code as the key of its list row.
 */
private object UsStateCodeMapper : (UsState) -> String {
    /**
     * Lazy list keys must be unique, so state codes must not repeat.
     */
    override fun invoke(state: UsState) = state.code
}
