package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.Country

/** Applies the chosen country and clears the provisional-country flag. */
private class SelectCountry(
    private val selectedCountry: MutableState<Country?>,
    private val isCountryProvisional: MutableState<Boolean>,
) : (Country) -> Unit {
    override fun invoke(country: Country) {
        selectedCountry.value = country
        // A country the user picks stops being provisional, so the flag is cleared on every
        // selection.
        isCountryProvisional.value = false
    }
}
