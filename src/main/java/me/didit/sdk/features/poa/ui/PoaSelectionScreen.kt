/*
 * PoA selection screen. It reads the allowed proof-of-address documents from the SDK's session
 * step data and builds the country list, preselecting a country only when it is the sole choice.
 * The document cards are recomputed from the selected country on every recomposition. Continue is
 * enabled only while the chosen document is in the current country's list; it passes that document
 * and the country code to the coordinator.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.SelectedCountryBadge
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.components.PoaDocumentCard
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * PoA selection: the country (asked only when the session allows more than one) and the kind of
 * document; continue hands both to the coordinator, which opens the upload screen.
 */
@Composable
fun PoaSelectionScreen(
    coordinator: PoaCoordinator,
    currentSession: Int,
    totalSessions: Int,
    onClose: (() -> Unit)? = null,
) {
    // Read once when the screen enters composition; later changes to the session step data are not
    // seen here.
    val allowed = remember { DiditSdk.getSessionStepData()?.poaDocumentsAllowed }
    // Null allowed data gives an empty country list.
    val countries = remember(allowed) { Country.fromAllowedCodes(allowed?.allowedCountryCodes().orEmpty()) }
    // One country is preselected; zero or several leave this null, so the select-country button
    // shows.
    var selectedCountry by remember { mutableStateOf(countries.singleOrNull()) }
    var selectedDocument by remember { mutableStateOf<POADocumentType?>(null) }
    var showCountrySelector by remember { mutableStateOf(false) }
    // Empty until a country is chosen; changing the country swaps the cards on the next
    // recomposition.
    val documents = selectedCountry?.let { allowed?.enabledDocuments(it.code) }.orEmpty()

    ScreenContainer {
        FeatureStepsHeader(currentStep = currentSession, totalSteps = totalSessions, onClose = onClose)
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG),
        ) {
            Text(stringResource(R.string.poa_select_title), style = DiditTypography.title, color = ThemeManager.primary)
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Text(stringResource(R.string.poa_select_subtitle), style = DiditTypography.body, color = ThemeManager.secondary)
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // The country selector opens only when there is more than one country to choose.
            val country = selectedCountry
            if (country != null) {
                SelectedCountryBadge(
                    country = country,
                    modifier = Modifier.fillMaxWidth().clickable { if (countries.size > 1) showCountrySelector = true },
                )
            } else {
                // With no country chosen the button always opens the modal, even when the list of
                // countries is empty.
                PrimaryButton(text = stringResource(R.string.document_select_country), onClick = { showCountrySelector = true })
            }
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // `selectedDocument` is not reset when the country changes, so a type picked for one
            // country can stay selected.
            documents.forEach { type ->
                PoaDocumentCard(documentType = type, isSelected = type == selectedDocument, onClick = { selectedDocument = type })
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            }
        }
        // The `in documents` check covers that stale choice. Example: a utility bill picked under
        // country A, then country B without it, disables Continue until a card for B is tapped.
        PrimaryButton(
            text = stringResource(R.string.common_continue),
            enabled = selectedCountry != null && selectedDocument in documents,
            onClick = {
                val country = selectedCountry ?: return@PrimaryButton
                val document = selectedDocument ?: return@PrimaryButton
                coordinator.didSelectDocument(document, country.code)
            },
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
        )
    }

    // Choosing a country closes the modal but keeps the document choice, which the Continue check
    // above then re-validates.
    if (showCountrySelector) {
        CountrySelectionModal(
            countries = countries,
            selectedCountry = selectedCountry,
            onCountrySelected = {
                selectedCountry = it
                showCountrySelector = false
            },
            onDismiss = { showCountrySelector = false },
        )
    }
}
