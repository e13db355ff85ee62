/*
 * Click handler that stores the chosen region code in the shared country state, then closes the
 * dropdown by clearing expanded.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class NativeIdentityCountryPick(
    private val iso: String,
    private val country: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        country.value = iso
        expanded.value = false
    }
}
