/*
 * A shared do-nothing () -> Unit for places that need a callback but have no action.
 */
package me.didit.sdk.features.documentai.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
