/*
 * Captures one coordinator and one Transition state so the UI can continue past that transition.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Typed [proceed from transition][VerificationCoordinator.proceedFromTransition] action.
 */
internal class ProceedFromTransitionAction(
    private val coordinator: VerificationCoordinator,
    private val transition: FlowState.Transition,
) : () -> Unit {
    override fun invoke() {
        // The step is read from the captured transition at call time, so each instance always
        // proceeds from that transition's step.
        coordinator.proceedFromTransition(transition.step)
    }
}
