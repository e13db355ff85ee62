/*
 * Adapts coordinator.goBackToResults into a () -> Unit callback that holds no other state.
 */
package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator

/**
 * A private top-level class, so only this file can construct it.
 */
private class GoBackToResultsAction(
    private val coordinator: KybCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.goBackToResults()
    }
}
