/*
 * Function object that forwards back navigation to the coordinator's goBack.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaCoordinator

internal class GoBackAction(
    private val coordinator: PoaCoordinator
) : () -> Unit {
    override fun invoke() {
        coordinator.goBack()
    }
}
