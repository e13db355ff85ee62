package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

// Updates whether UBOs cannot be identified.
internal class SetUboCannotIdentify(
    private val uboCannotIdentify: MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * Assigns the given value directly instead of flipping the current one.
     */
    override fun invoke(value: Boolean) { uboCannotIdentify.value = value }
}
