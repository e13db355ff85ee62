/*
 * Starts a company search from the form's shared state. With a country selected, it hides the
 * keyboard and clears focus and the coordinator's error. It then builds the search country code
 * from the country and the selected US state, and launches the coordinator's search in the given
 * scope.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.models.Country

internal class SearchCompanyOnClick(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val coordinator: KybCoordinator,
    private val scope: CoroutineScope,
    private val selectedCountry: MutableState<Country?>,
    private val selectedUsState: MutableState<String?>,
    private val companyName: MutableState<String>,
    private val registrationNumber: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Nothing to search until a country has been chosen.
        val country = selectedCountry.value ?: return
        keyboardController?.hide()
        focusManager.clearFocus()
        coordinator.clearError()

        val effectiveCountryCode = buildSearchCountryCode(
            country.alpha2Code,
            selectedUsState.value,
        )

        // Name and number are read and trimmed when the coroutine runs, but the country code is
        // fixed before launch.
        scope.launch {
            coordinator.searchCompany(
                effectiveCountryCode,
                companyName.value.trim(),
                registrationNumber.value.trim(),
            )
        }
    }
}
