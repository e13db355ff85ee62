/*
 * A no-argument callable that captures the same scope, states and onArmed callback as the other
 * arm actions and calls armAndClose with the fixed slug "approve".
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Arms the "approve" scenario and closes the picker. */
internal class ArmApproveAction(
    private val scope: CoroutineScope,
    private val pendingSlugState: MutableState<String?>,
    private val armErrorState: MutableState<Boolean>,
    private val isArmingState: MutableState<Boolean>,
    private val onArmed: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The slug is fixed here, so this action never reads pendingSlugState itself and only
        // passes it through.
        armAndClose(
            scope,
            pendingSlugState,
            armErrorState,
            isArmingState,
            onArmed,
            "approve",
        )
    }
}
