package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

// Toggles whether UBOs cannot be identified.
internal class ToggleUboCannotIdentify(
    private val uboCannotIdentify: MutableState<Boolean>
) : () -> Unit {
    /**
     * Flips the current value, unlike SetUboCannotIdentify, which assigns one explicitly.
     */
    override fun invoke() { uboCannotIdentify.value = !uboCannotIdentify.value }
}
