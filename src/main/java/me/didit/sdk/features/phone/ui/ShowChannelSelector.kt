/*
 * Callback object that sets the shared channel-selector flag to true. It never sets the flag back
 * to false.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class ShowChannelSelector(
    private val showChannelSelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChannelSelector.value = true
    }
}
