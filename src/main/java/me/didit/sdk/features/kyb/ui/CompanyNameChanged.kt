/*
 * Writes each edited text value, unchanged, into the shared company-name Compose state.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class CompanyNameChanged(
    private val companyName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        companyName.value = value
    }
}
