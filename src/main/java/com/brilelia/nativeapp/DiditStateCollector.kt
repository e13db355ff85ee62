/*
 * Opens the Didit verification UI on the given activity whenever the collected DiditSdk state
 * becomes Ready.
 */
package com.brilelia.nativeapp

import kotlinx.coroutines.flow.FlowCollector
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState

internal class DiditStateCollector(
    private val activity: MainActivity,
) : FlowCollector<DiditSdkState> {
    override suspend fun emit(value: DiditSdkState) {
        // All other states are ignored, so every Ready emission launches the UI again.
        if (value is DiditSdkState.Ready) {
            DiditSdk.launchVerificationUI(activity)
        }
    }
}
