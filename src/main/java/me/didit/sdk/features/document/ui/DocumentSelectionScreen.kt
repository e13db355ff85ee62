/*
 * Lets the user pick a country and a document type for identity verification, using the session
 * step data from DiditSdk. Session data gives the list of countries. One starting country is then
 * picked, and the document types enabled for it are worked out, with the first one auto-selected.
 * Continue logs a button event and passes the document and country code to
 * coordinator.didSelectDocument. If the selected country offers non-document ID methods, the
 * screen instead sets up coordinator.idMethods and shows IdMethodsStepView. The remembered
 * country, preselection, provisional flag and document states are shared by the effects, the two
 * layouts and the country modal, and GeolocationManager's detected country can replace a
 * provisional fallback.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentCountrySelection
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.DocumentSelectorCard
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.features.idmethods.ui.IdMethodsStepView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Document type selection screen with integrated country selector.
 * Uses the shared ButtonSeparator, SectionLabel, PrimaryButton, and PoweredByView.
 */
@Composable
fun DocumentSelectionScreen(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The key-less remember reads the session data once each time the screen enters composition,
    // and every derived list below comes from this snapshot.
    val data = remember { DiditSdk.getSessionStepData() }
    val documentsAllowed = data?.documentsAllowed
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // --- State ---
    val selectedDocument: androidx.compose.runtime.MutableState<DocumentType?> = remember { mutableStateOf(null) }
    // Writing this state recomputes availableDocuments, localMethods and hasNonDocMethods, and
    // restarts the document auto-select effect, because all of them are keyed on
    // selectedCountry.value.
    val selectedCountry: androidx.compose.runtime.MutableState<Country?> = remember { mutableStateOf(null) }
    // Track the pre-selected country (backend country_expected, geolocation suggestion or fallback)
    val preselectedCountry: androidx.compose.runtime.MutableState<Country?> = remember { mutableStateOf(null) }
    // Opens the same CountrySelectionModal in both the ID-methods layout and the document layout.
    val showCountrySelector = remember { mutableStateOf(false) }
    // The flag is remembered like the other state, so it resets with them when the screen leaves
    // composition, and the init block runs its body at most once per entry.
    val hasInitialized = remember { mutableStateOf(false) }

    // Track geolocation upgrade state
    val isCountryProvisional = remember { mutableStateOf(false) }
    // Collecting the flow as state makes a later detection recompose the screen, which relaunches
    // the geo-upgrade effect keyed on this value.
    val geoDetectedCountry = GeolocationManager.detectedCountry.collectAsState()

    // --- Config from session data ---
    val availableCountries = remember(documentsAllowed, data) {
        // Null documentsAllowed gives an empty code list, and this ends in no countries and the
        // configuration error view.
        val allowedCountryCodes = documentsAllowed?.allowedCountryCodes() ?: emptyList()
        // IdMethodsModel narrows the allowed codes using the session's verification methods. The
        // size of the resulting list picks the error layout, the single-country layout or the
        // multi-country layout.
        val selectable = IdMethodsModel.selectableCountryCodes(allowedCountryCodes, data?.idVerificationMethods)
        Country.fromAllowedCodes(selectable)
    }

    // Keyed on the selected country, so this list is recomputed in the same composition that
    // changes the country. The auto-select effect below then reads the new list rather than the
    // old one.
    val availableDocuments = remember(selectedCountry.value, data) {
        val code = selectedCountry.value?.code
        // Empty when there is no session data or no country yet. The UI shows NoDocumentsMessage
        // only in the second case, once a country exists.
        if (data != null && code != null) {
            data.documentsAllowed?.enabledDocuments(code, data.expectedDocumentTypes) ?: emptyList()
        } else {
            emptyList()
        }
    }

    // Derived state
    val needsCountrySelection = availableCountries.size > 1
    // For example, 3 countries give needsCountrySelection true and a dropdown, 1 country gives a
    // fixed country row, and 0 countries give the error view.
    val isSingleCountry = availableCountries.size == 1
    val hasNoCountries = availableCountries.isEmpty()

    // --- Button config ---
    val imageCaptureMethods = data?.imageCaptureMethodsAllowed
        ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    // `when` compares the lists by equality, so only a list of exactly [CAMERA_SCAN] (also the
    // default when the session gives none) gets the take-front-photo label. Any longer or
    // different list gets Continue. The chosen title is also sent in the click event.
    val buttonTitle = when (imageCaptureMethods) {
        listOf(ImageCaptureMethod.CAMERA_SCAN) -> stringResource(R.string.document_take_photo_front)
        else -> stringResource(R.string.common_continue)
    }

    // --- Initialization ---
    LaunchedEffect(Unit) {
        // Returns early if this entry has already set the initial country.
        if (hasInitialized.value) return@LaunchedEffect
        hasInitialized.value = true

        // Use the expected country (or the session country) as pre-selection
        val expected = data?.countryExpected ?: data?.country
        if (expected != null) {
            val match = Country.from(expected)
            if (match != null && availableCountries.any { it.code == match.code }) {
                preselectedCountry.value = match
                selectedCountry.value = match
            }
        }

        // If no preselection, use the geolocation-detected country
        if (selectedCountry.value == null) {
            // Reads the manager's current value directly. If detection has not finished, this is
            // null, and a later result arrives through the geo-upgrade effect instead.
            val geoCountry = GeolocationManager.detectedCountry.value
            if (geoCountry != null) {
                val country = Country.fromAlpha2(geoCountry)
                if (country != null && availableCountries.any { it.code == country.code }) {
                    preselectedCountry.value = country
                    selectedCountry.value = country
                }
            }
        }

        // Single country with no preselection -> auto-select
        if (selectedCountry.value == null && isSingleCountry) {
            // One country with no match above: it is picked, but preselectedCountry is not set and
            // the choice is not marked provisional.
            selectedCountry.value = availableCountries.firstOrNull()
        }

        // Multiple countries without any geo config -> optimistic fallback + provisional flag
        if (selectedCountry.value == null && availableCountries.isNotEmpty()) {
            // Reached only with two or more countries, because a single country was already picked
            // above. The first country is used and flagged provisional, so a later geolocation
            // result may replace it.
            val fallback = availableCountries.first()
            preselectedCountry.value = fallback
            selectedCountry.value = fallback
            isCountryProvisional.value = true
        }
    }

    // Observe geolocation and auto-upgrade country if user has not manually selected
    LaunchedEffect(geoDetectedCountry.value) {
        // DocumentCountrySelection decides from the provisional flag, the detected alpha-2 code
        // and the available list whether to switch; null means keep the current country.
        val newCountry = DocumentCountrySelection.geoUpgrade(
            isProvisional = isCountryProvisional.value,
            geoDetectedAlpha2 = geoDetectedCountry.value,
            available = availableCountries
        )
        // Clearing the flag means later geolocation changes call geoUpgrade with isProvisional =
        // false.
        if (newCountry != null) {
            isCountryProvisional.value = false
            preselectedCountry.value = newCountry
            selectedCountry.value = newCountry
        }
    }

    // User manually selected a country (called from CountrySelectionModal.onCountrySelected)
    val onUserSelectedCountry: (Country) -> Unit = remember {
        { country ->
            selectedCountry.value = country
            // A manual choice clears the provisional flag so geolocation calls no longer see it as
            // provisional. preselectedCountry is left as it was, so the modal still gets the
            // earlier suggestion.
            isCountryProvisional.value = false
        }
    }

    // Start geolocation detection if not yet attempted
    LaunchedEffect(Unit) {
        // Skipped when the manager has already tried, for example on an earlier showing of this
        // screen, so detection starts at most once per attempt flag.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // Auto-select first available document when country changes
    LaunchedEffect(selectedCountry.value) {
        // Any country change resets the document to the first one enabled for that country, so a
        // card the user picked earlier is dropped. The result is null when the list is empty.
        val country = selectedCountry.value
        if (country == null) {
            selectedDocument.value = null
        } else {
            selectedDocument.value = availableDocuments.firstOrNull()
        }
    }

    // --- ID methods ---
    val localMethods = remember(selectedCountry.value, data) {
        // The ID methods and the non-document check are recomputed per country code, and the check
        // decides which of the two layouts renders.
        IdMethodsModel.methodsForCountry(data?.idVerificationMethods, selectedCountry.value?.code)
    }
    val hasNonDocMethods = remember(selectedCountry.value, data) {
        IdMethodsModel.hasNonDocumentMethod(data?.idVerificationMethods, selectedCountry.value?.code)
    }
    // The DisposableEffect keyed on this object calls stop() when the screen leaves composition or
    // when the coordinator hands back a different instance.
    val idMethodsView = coordinator.idMethods

    // Release the ID methods coordinator when it leaves the composition.
    DisposableEffect(idMethodsView) {
        onDispose { idMethodsView.stop() }
    }

    // --- Actions ---
    val handleContinue: () -> Unit = {
        val doc = selectedDocument.value
        if (doc != null) {
            // Event properties always hold document_type, and country_code only when a country is
            // selected.
            val props = mutableMapOf<String, String>()
            props["document_type"] = doc.apiString
            selectedCountry.value?.code?.let { props["country_code"] = it }
            EventService.buttonClicked(
                SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
                buttonTitle,
                props
            )
            // Does nothing without a document. The button is also disabled until both document and
            // country are set.
            coordinator.didSelectDocument(doc, selectedCountry.value?.code)
        }
    }

    // --- When the country uses a non-document ID method, render IdMethodsStepView ---
    val countryCode = selectedCountry.value?.code
    // When the country has non-document methods, this branch replaces the whole document layout,
    // and the return below skips the rest of the UI.
    if (hasNonDocMethods && countryCode != null) {
        // Any change of methods, country, documents or multi-country flag, such as picking another
        // country in the overlaid modal, rewires the callbacks and calls start again with the new
        // values.
        LaunchedEffect(localMethods, countryCode, availableDocuments, needsCountrySelection) {
            // Each callback captures the countryCode of the run that set it, and the next key
            // change replaces them.
            idMethodsView.onDocumentSelected = { doc -> coordinator.didSelectDocument(doc, countryCode) }
            // Both a raw response and a result end the step through coordinator.complete.
            idMethodsView.onResponse = { json -> coordinator.complete(json) }
            idMethodsView.onComplete = { result -> coordinator.complete(result) }
            idMethodsView.start(localMethods, countryCode, availableDocuments, needsCountrySelection)
        }

        // The country-change callback is passed only for multi-country sessions. The key-less
        // remember keeps the same lambda across recompositions, and single-country sessions get
        // null.
        IdMethodsStepView(
            idMethodsView,
            countryCode,
            currentFeatureIndex,
            totalFeatures,
            onClose,
            if (needsCountrySelection) remember { { showCountrySelector.value = true } } else null,
            onExit,
            modifier
        )

        // The country modal is overlaid on top of IdMethodsStepView via showCountrySelector.
        if (showCountrySelector.value) {
            CountrySelectionModal(
                countries = availableCountries,
                selectedCountry = selectedCountry.value,
                preselectedCountry = preselectedCountry.value,
                onCountrySelected = onUserSelectedCountry,
                onDismiss = { showCountrySelector.value = false }
            )
        }

        // Early return from the composable so that only the ID-methods UI and its modal are
        // emitted.
        return
    }

    // --- UI ---
    ScreenContainer {
        // The caller's modifier applies only to this outer column, and the inner areas use fresh
        // Modifiers.
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The index is zero-based, so index 0 of 3 features shows step 1 of 3.
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )

            // With no countries there is no bottom section, so no Continue button is rendered.
            if (hasNoCountries) {
                // Error state: no countries available
                NoCountriesErrorView(modifier = Modifier.weight(1f))
            } else {
                // Scrollable content area (allocates remaining space above the bottom section)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title
                    TitleSection()

                    // Country selector (tappable only for multi-country)
                    if (selectedCountry.value != null) {
                        // A click opens the modal only for multi-country sessions. The lambda is
                        // remembered per needsCountrySelection value.
                        selectedCountry.value?.let { country ->
                            SelectedCountryView(
                                country = country,
                                showDropdownIndicator = needsCountrySelection,
                                onClick = remember(needsCountrySelection) {
                                    {
                                        // Taps on a single-country row are ignored, matching the
                                        // hidden dropdown indicator.
                                        if (needsCountrySelection) {
                                            showCountrySelector.value = true
                                        }
                                    }
                                }
                            )
                        }
                    }

                    // Document selection
                    if (availableDocuments.isNotEmpty()) {
                        // A tapped card stays selected until the country changes and the
                        // auto-select effect overwrites it.
                        DocumentCards(
                            documents = availableDocuments,
                            selectedDocument = selectedDocument.value,
                            countryCode = selectedCountry.value?.code,
                            onDocumentSelected = { doc -> selectedDocument.value = doc }
                        )
                    } else if (selectedCountry.value != null) {
                        // A country is chosen but none of its documents are enabled for this
                        // session.
                        NoDocumentsMessage()
                    }
                }

                // Country selection modal
                if (showCountrySelector.value) {
                    // Same wiring as the ID-methods branch. Dismiss only hides the modal, and a
                    // pick goes through onUserSelectedCountry, which clears the provisional flag.
                    CountrySelectionModal(
                        countries = availableCountries,
                        selectedCountry = selectedCountry.value,
                        preselectedCountry = preselectedCountry.value,
                        onCountrySelected = onUserSelectedCountry,
                        onDismiss = { showCountrySelector.value = false }
                    )
                }

                // Fixed bottom section (not scrollable)
                BottomSection(
                    buttonTitle = buttonTitle,
                    isEnabled = selectedDocument.value != null && selectedCountry.value != null,
                    onContinue = handleContinue
                )
            }
        }
    }
}

/**
 * Renders the fixed title and subtitle strings in theme colours.
 */
@Composable
private fun TitleSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Text(
            text = stringResource(R.string.document_select_title),
            color = ThemeManager.primary,
            style = DiditTypography.title
        )
        Text(
            text = stringResource(R.string.document_select_subtitle),
            color = ThemeManager.secondary,
            style = DiditTypography.body
        )
    }
}

/**
 * One card per document in list order. A card shows as selected when its type equals the current
 * selection, and the country code is passed to each card.
 */
@Composable
private fun DocumentCards(
    documents: List<DocumentType>,
    selectedDocument: DocumentType?,
    countryCode: String?,
    onDocumentSelected: (DocumentType) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        SectionLabel(stringResource(R.string.document_type_label))

        Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
            for (doc in documents) {
                DocumentSelectorCard(
                    documentType = doc,
                    isSelected = selectedDocument == doc,
                    countryCode = countryCode,
                    onClick = { onDocumentSelected(doc) }
                )
            }
        }
    }
}

/**
 * A centred message shown when a selected country has no enabled documents.
 */
@Composable
private fun NoDocumentsMessage() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_no_documents),
            color = ThemeManager.secondary,
            style = DiditTypography.body
        )
    }
}

/**
 * Takes a modifier so the parent can give it weight(1f) and centre the message in the space below
 * the header.
 */
@Composable
private fun NoCountriesErrorView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            color = ThemeManager.primary,
            style = DiditTypography.title
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.document_no_countries),
            color = ThemeManager.secondary,
            style = DiditTypography.body
        )
    }
}

/**
 * Stacks a separator, a data-protection note, the primary button (enabled only when isEnabled is
 * true) and the powered-by footer, outside the scroll area so they stay visible.
 */
@Composable
private fun BottomSection(
    buttonTitle: String,
    isEnabled: Boolean,
    onContinue: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Separator line after content
        ButtonSeparator()

        // Personal information note
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the text next to the icon carries the message.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1
            )
            Spacer(Modifier.width(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.document_info_protection),
                color = ThemeManager.surface1,
                style = DiditTypography.caption
            )
        }

        // Primary button
        PrimaryButton(
            text = buttonTitle,
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled
        )

        // Powered-by footer
        PoweredByView()
    }
}
