/*
 * A no-argument callable that arms whatever slug is pending when it runs. It passes that slug to
 * armAndClose with the captured scope, states and callback; note that pendingSlugState comes first
 * in this constructor.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Arms the pending slug, if one is set, and closes the picker. */
internal class ArmPendingAction(
    private val pendingSlugState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val armErrorState: MutableState<Boolean>,
    private val isArmingState: MutableState<Boolean>,
    private val onArmed: (String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The state is read on each call rather than at construction, so the latest pending
        // selection is the one armed.
        val slug = pendingSlugState.value
        // With no pending slug the call does nothing and leaves every state unchanged.
        if (slug != null) {
            armAndClose(
                scope,
                pendingSlugState,
                armErrorState,
                isArmingState,
                onArmed,
                slug,
            )
        }
    }
}
