/*
 * Declares three internal phase values, IN, HOLD and OUT, in that order.
 */
package me.didit.sdk.ui.components

internal enum class ThinkingPhase {
    IN, HOLD, OUT
}
