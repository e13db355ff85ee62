/*
 * Closed set of flow states; Step and Transition carry a SessionCurrentStep plus an integer, while
 * the other four are singletons.
 */
package me.didit.sdk.ui.flow

import me.didit.sdk.models.session.SessionCurrentStep

internal sealed class FlowState {
    data object Start : FlowState()
    data class Step(val step: SessionCurrentStep, val id: Int = 0) : FlowState()
    data class Transition(val step: SessionCurrentStep, val instanceNumber: Int) : FlowState()
    data object Done : FlowState()
    data object Error : FlowState()
    data object ResubmitInfo : FlowState()
}
