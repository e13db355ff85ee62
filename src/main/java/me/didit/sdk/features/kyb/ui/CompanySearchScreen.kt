/*
 * Renders the company search form for KYB (know-your-business) checks: country, a US state when
 * the country is the US, company name and registration number. It then hands them to the
 * coordinator's searchCompany. The form's first values come from one of two sources. If the
 * coordinator holds any earlier search input, that input is used; otherwise the session's expected
 * KYB details are used. A one-shot effect then picks the starting country through a fallback
 * chain. A second effect runs one search on its own when the prefilled values are still untouched
 * and the selected country matches the prefilled one. While the coordinator reports loading, a
 * spinner replaces the form. SearchTextField is the styled single-line input used for both text
 * fields.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.kyb.splitSearchCountryCode
import me.didit.sdk.features.kyb.components.UsStateSelectionModal
import me.didit.sdk.features.kyb.components.UsStateSelectorButton
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.R

/**
 * Keeps all form values in remembered local state. The coordinator only receives them when a
 * search starts, either from the button or from the auto-run effect. onClose is passed straight
 * through to the steps header.
 */
@Composable
fun CompanySearchScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Both flows are collected as Compose state, so the screen recomposes when the coordinator
    // changes them. isLoading swaps the form for a spinner and disables the button; errorMessage
    // is shown under the fields.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()

    // Accepted country codes; empty means all countries.
    val enabledCountryCodes = remember { coordinator.acceptedCountries }
    // With no accepted codes, the list is built from every ISO alpha-2 code the JVM knows. Codes
    // that CountryUtils cannot map to alpha-3, or that Country.from cannot resolve, are dropped.
    // Otherwise each accepted code goes through Country.fromAny and unknown codes are dropped.
    // Both lists are sorted by name for the picker.
    val countries: List<Country> = remember(enabledCountryCodes) {
        if (enabledCountryCodes.isEmpty()) {
            java.util.Locale.getISOCountries()
                .mapNotNull { iso ->
                    CountryUtils.alpha2ToAlpha3(iso)?.let { alpha3 ->
                        Country.from(alpha3)
                    }
                }
                .sortedBy { it.name }
        } else {
            enabledCountryCodes.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
        }
    }

    // Read once, so later changes to the session data do not reset the form.
    val prefilledDetails = remember { coordinator.sessionStepData?.kybExpectedDetails }
    // The first element is used below as the country alpha-2 code and the second as the US state
    // code. Each is compared against the empty string, so an empty string means "not given".
    val parsedPrefilledCountry = splitSearchCountryCode(prefilledDetails?.registryCountry)
    // Compared as-is against the selected country's uppercased alpha-2 code, so a lowercase value
    // here never matches.
    val prefilledCountryAlpha2 = parsedPrefilledCountry.first
    val prefilledUsState = parsedPrefilledCountry.second
    val prefilledCompanyName = remember { prefilledDetails?.companyName ?: "" }
    val prefilledRegistrationNumber = remember { prefilledDetails?.registrationNumber ?: "" }
    // The coordinator's earlier search values are snapshotted once. Leaving and reopening the
    // screen restores them instead of the prefilled ones.
    val existingSearchCompanyName = remember { coordinator.searchCompanyName.value }
    val existingSearchRegistrationNumber = remember { coordinator.searchRegistrationNumber.value }
    val existingSearchCountry = remember { coordinator.searchCountry.value.orEmpty() }
    val parsedSearchCountry = splitSearchCountryCode(existingSearchCountry)
    val existingSearchCountryAlpha2 = parsedSearchCountry.first
    val existingSearchUsState = parsedSearchCountry.second
    // Any earlier search input switches both text fields to the earlier search. For example, an
    // earlier name "Acme" with a blank number keeps the number blank even when the prefilled
    // details carry one.
    val hasExistingSearchState = existingSearchCountry.isNotEmpty() ||
        existingSearchCompanyName.isNotBlank() ||
        existingSearchRegistrationNumber.isNotBlank()
    val shouldInitialFormFromApp = !hasExistingSearchState
    var companyName by remember {
        mutableStateOf(if (shouldInitialFormFromApp) prefilledCompanyName else existingSearchCompanyName)
    }
    var registrationNumber by remember {
        mutableStateOf(if (shouldInitialFormFromApp) prefilledRegistrationNumber else existingSearchRegistrationNumber)
    }

    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    var showCountryPicker by remember { mutableStateOf(false) }
    var showStatePicker by remember { mutableStateOf(false) }
    // Unlike the text fields, the state ignores shouldInitialFormFromApp. It takes the earlier
    // search's state and falls back to the prefilled state when that is empty.
    var selectedUsState by remember {
        mutableStateOf(existingSearchUsState.ifEmpty { prefilledUsState })
    }
    // Guards the country-selection effect so its body runs at most once per remembered instance.
    var hasInitialized by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current selection; null selection counts as not
    // US.
    val isSelectedCountryUS = selectedCountry?.let { isUSCountry(it.alpha2Code) } ?: false
    val prefilledCountryMatchesSelected = selectedCountry?.alpha2Code?.uppercase() == prefilledCountryAlpha2
    // True when the selected country equals the prefilled one. This holds regardless of where the
    // text fields came from. It disables the country row and hides its arrow. The State variant
    // also locks the state selector, but only when a state was prefilled.
    val restoredIntelligentSearch = prefilledCountryAlpha2.isNotEmpty() && prefilledCountryMatchesSelected
    val restoredIntelligentSearchState = restoredIntelligentSearch && prefilledUsState.isNotEmpty()

    // Limits the automatic search to one run per instance, even though its effect re-runs on every
    // input change.
    var hasAutoRunSearch by remember { mutableStateOf(false) }

    // Needs a country, then either a non-blank registration number or a trimmed name of at least
    // three characters. A US selection also needs a state. Example: name " Ab " trims to "Ab" (2
    // chars) with no number, which gives false; "Acme" gives true.
    val canSearch = selectedCountry != null &&
        (registrationNumber.isNotBlank() || companyName.trim().length >= 3) &&
        (!isSelectedCountryUS || selectedUsState.isNotBlank())

    // Requires a prefilled country, a prefilled name or number, and no earlier search input.
    // Returning to the screen after a search therefore never triggers the automatic search again.
    val shouldRunIntelligentSearch = prefilledCountryAlpha2.isNotEmpty() &&
        (prefilledCompanyName.isNotEmpty() || prefilledRegistrationNumber.isNotEmpty()) &&
        !hasExistingSearchState

    // Keyed on Unit, so it runs when the screen enters composition. Each source is tried in order,
    // and the first match returns early. A candidate is accepted only if a country with the same
    // code exists in countries, so codes outside the accepted list are skipped.
    LaunchedEffect(Unit) {
        if (hasInitialized) return@LaunchedEffect
        hasInitialized = true

        // An empty list, or a country already chosen, leaves the selection as it is.
        if (selectedCountry == null && countries.isNotEmpty()) {

            // 1) Country of the previous search
            if (existingSearchCountryAlpha2.isNotEmpty()) {
                // The earlier search country is tried as alpha-2 first, then through Country.from.
                val saved = Country.fromAlpha2(existingSearchCountryAlpha2)
                    ?: Country.from(existingSearchCountryAlpha2)
                saved?.let { match -> countries.firstOrNull { it.code == match.code } }?.let {
                    selectedCountry = it
                    return@LaunchedEffect
                }
            }

            // 2) Kyb expected details, then the session's expected country
            val expectedCode = prefilledCountryAlpha2.ifEmpty { null }
                ?: coordinator.sessionStepData?.countryExpected
            if (expectedCode != null) {
                val expected = Country.from(expectedCode) ?: Country.fromAlpha2(expectedCode)
                expected?.let { match -> countries.firstOrNull { it.code == match.code } }?.let {
                    selectedCountry = it
                    return@LaunchedEffect
                }
            }

            // 3) Detected country (geolocation)
            GeolocationManager.detectedCountry.value?.let { detected ->
                Country.fromAlpha2(detected)
                    ?.let { match -> countries.firstOrNull { it.code == match.code } }
                    ?.let {
                        selectedCountry = it
                        return@LaunchedEffect
                    }
            }

            // 4) Device locale
            val localeCode = Locale.getDefault().country.uppercase()

            countries.firstOrNull { it.alpha2Code.uppercase() == localeCode }?.let {
                selectedCountry = it
            }
        }
    }
    // Starts detection only when GeolocationManager reports no earlier attempt.
    LaunchedEffect(Unit) {
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }
    // Re-keyed on every form input and on isLoading, so it re-checks whenever any of them changes.
    // The guards require the untrimmed fields and the state to equal the prefilled values exactly.
    // Any user edit stops the automatic search unless the edit is undone.
    LaunchedEffect(
        selectedCountry,
        selectedUsState,
        companyName,
        registrationNumber,
        isLoading
    ) {
        if (!shouldRunIntelligentSearch) return@LaunchedEffect
        if (hasAutoRunSearch || isLoading) return@LaunchedEffect
        // Also blocks the run when the country effect picked a different country than the
        // prefilled one, for example one outside the accepted list.
        if (!restoredIntelligentSearch) return@LaunchedEffect
        if (selectedUsState != prefilledUsState) return@LaunchedEffect
        if (companyName != prefilledCompanyName) return@LaunchedEffect
        if (registrationNumber != prefilledRegistrationNumber) return@LaunchedEffect
        if (!canSearch) return@LaunchedEffect

        // Set before the call, so the effect re-run caused by isLoading changing cannot search
        // again.
        hasAutoRunSearch = true

        // canSearch already ensures a country. This binds the delegated var to a local so it can
        // be used as non-null.
        val country = selectedCountry ?: return@LaunchedEffect

        // Combines the alpha-2 code and the state into one country code and trims both text
        // values, matching the manual button path.
        coordinator.searchCompany(
            buildSearchCountryCode(country.alpha2Code, selectedUsState),
            companyName.trim(),
            registrationNumber.trim()
        )
    }

    // A tap anywhere on the screen clears focus and hides the keyboard. Child clickables still
    // consume their own taps.
    ScreenContainer(
        modifier = Modifier.fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                }
            }
            .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

        Text(
            text = stringResource(R.string.kyb_search_title),
            color = ThemeManager.primary,
            style = DiditTypography.title
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        Text(
            text = stringResource(R.string.kyb_search_description),
            color = ThemeManager.secondary,
            style = DiditTypography.body
        )

        // Replaces the whole form while searching. weight(1f) takes the remaining height so the
        // button stays at the bottom.
        if (isLoading) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    color = ThemeManager.panel,
                    strokeWidth = 2.5.dp
                )

                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.kyb_search_searching),
                    color = ThemeManager.surface1,
                    style = DiditTypography.body
                )
            }
        } else {
            // The form column scrolls within the remaining height, keeping the button visible when
            // the keyboard or a long error takes space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.kyb_search_country_label).uppercase(),
                    color = ThemeManager.surface1,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )

                // Opening the picker is disabled while restoredIntelligentSearch is true, which
                // locks a prefilled country in place. Focus is cleared so the keyboard does not
                // cover the modal.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable(enabled = !restoredIntelligentSearch) {
                            showCountryPicker = true
                            focusManager.clearFocus()
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The flag is drawn only once a country is chosen, using the lowercase
                        // alpha-2 code.
                        selectedCountry?.let {
                            RemoteFlagView(
                                countryCode = it.alpha2Code.lowercase(),
                                size = 20.dp
                            )
                        }
                        Text(
                            text = selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                            color = if (selectedCountry != null) ThemeManager.pillText else ThemeManager.secondary,
                            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    if (!restoredIntelligentSearch) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .size(20.dp),
                            tint = ThemeManager.pillText
                        )
                    }
                }

                // The state section appears only for a US selection. Switching away from the US
                // also clears the state (see the country picker).
                if (isSelectedCountryUS) {
                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = stringResource(R.string.kyb_search_us_state_label).uppercase(),
                        color = ThemeManager.surface1,
                        style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                    )

                    // Locked only when the prefilled country matches the selection and a prefilled
                    // state exists.
                    UsStateSelectorButton(
                        selectedStateCode = selectedUsState,
                        onClick = {
                            focusManager.clearFocus()
                            showStatePicker = true
                        },
                        enabled = !restoredIntelligentSearchState
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = stringResource(R.string.kyb_editor_company_name).uppercase(),
                    color = ThemeManager.surface1,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )

                // Gates both text fields, not just the name. Nothing can be typed until a country,
                // and for the US a state, is chosen.
                val canEditName = selectedCountry != null && (!isSelectedCountryUS || selectedUsState.isNotBlank())

                SearchTextField(
                    value = companyName,
                    onValueChange = { companyName = it },
                    placeholder = stringResource(R.string.kyb_field_company_name_placeholder),
                    enabled = canEditName,
                    onDone = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = stringResource(R.string.kyb_field_registration_number).uppercase(),
                    color = ThemeManager.surface1,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )

                SearchTextField(
                    value = registrationNumber,
                    onValueChange = { registrationNumber = it },
                    placeholder = stringResource(R.string.kyb_field_registration_number_placeholder),
                    enabled = canEditName,
                    onDone = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }
                )

                // Shown only in the non-loading branch, so an error stays hidden while a search
                // runs.
                if (errorMessage != null) {

                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

                    // The elvis default is needed because the delegated property cannot be treated
                    // as non-null inside the check.
                    Text(
                        text = errorMessage ?: "",
                        color = Color(0xFFE53E3E),
                        style = DiditTypography.smallCaption
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // The label switches to the searching text, but the button is disabled while loading, so
        // it cannot start a second search.
        PrimaryButton(
            text = if (isLoading) {
                stringResource(R.string.kyb_search_searching)
            } else {
                stringResource(R.string.kyb_search_button)
            },
            onClick = {
                keyboardController?.hide()
                focusManager.clearFocus()
                scope.launch {
                    selectedCountry?.let { country ->
                        coordinator.searchCompany(
                            buildSearchCountryCode(country.alpha2Code, selectedUsState),
                            companyName.trim(),
                            registrationNumber.trim()
                        )
                    }
                }
            },
            enabled = canSearch && !isLoading,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }

    // Picking a country that is not the US clears the state. Moving from the US to another country
    // and back therefore requires choosing the state again.
    if (showCountryPicker) {
        CountrySelectionModal(
            countries = countries,
            selectedCountry = selectedCountry,
            preselectedCountry = selectedCountry,
            onCountrySelected = { country ->
                selectedCountry = country
                if (!isUSCountry(country.alpha2Code)) {
                    selectedUsState = ""
                }
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false }
        )
    }

    // Picking a state stores only its code; showStatePicker is reset in onDismiss.
    if (showStatePicker) {
        UsStateSelectionModal(
            selectedStateCode = selectedUsState,
            onStateSelected = { state -> selectedUsState = state.code },
            onDismiss = { showStatePicker = false }
        )
    }
}

/**
 * A single-line field whose text and border drop to half alpha when disabled. The IME action is
 * Done, which calls onDone. Callers use it to hide the keyboard and clear focus.
 */
@Composable
private fun SearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    onDone: () -> Unit
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = DiditTypography.body.copy(
            color = ThemeManager.pillText.copy(alpha = if (enabled) 1f else 0.5f)
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        cursorBrush = SolidColor(ThemeManager.button1),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(2.dp, ThemeManager.surface2.copy(alpha = if (enabled) 1f else 0.5f), RoundedCornerShape(ThemeManager.radiusButton))
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Checks the raw value, so a field holding only spaces hides the placeholder. The
                // placeholder is drawn in the same Box beneath the inner text field.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = ThemeManager.pillText.copy(alpha = if (enabled) 0.5f else 0.25f),
                        style = DiditTypography.body
                    )
                }
                innerTextField()
            }
        }
    )
}
