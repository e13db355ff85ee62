/*
 * Shows the companies returned by a KYB search, lets the user pick one and submit it, and offers
 * manual entry as a fallback. Everything it displays comes from the coordinator's state flows: the
 * search response, the loading and error state, and the saved search inputs. While the response is
 * not marked resolved, a launched effect polls the coordinator every three seconds. Clicks call
 * back into the coordinator, either directly or through a composition-scoped coroutine for suspend
 * calls. Only the chosen company is kept as local UI state.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen
import me.didit.sdk.features.kyb.components.CompanyCard
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Search Results Screen.
 *
 * Lists the companies found by the KYB search and keeps polling the search
 * status while the search is not yet resolved.
 */
@Composable
fun SearchResultsScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Scope tied to this composition, used to run the coordinator's suspend calls from click
    // handlers; work launched here is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each collected flow triggers recomposition when it changes, so the screen follows
    // coordinator updates.
    val response by coordinator.searchResponse.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val searchCountry by coordinator.searchCountry.collectAsState()
    val companyName by coordinator.searchCompanyName.collectAsState()
    val regNumber by coordinator.searchRegistrationNumber.collectAsState()

    // Blank fields are dropped before joining, e.g. " Acme " and "" gives "Acme", while "Acme" and
    // "123" gives "Acme · 123".
    val searchedDisplay = listOf(companyName.trim(), regNumber.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

    // Selection lives only in this composable's remembered state and starts empty each time the
    // screen enters composition.
    var selectedCompany by remember { mutableStateOf<KybCompanySearchResult?>(null) }

    // A null response counts as no companies and an unresolved search, so the polling effect and
    // the "still searching" row are active until a response says otherwise.
    val companies = response?.companies.orEmpty()
    val searchResolved = response?.searchResolved ?: false

    // Auto-poll while search is still running.
    LaunchedEffect(searchResolved) {
        // The effect is keyed on searchResolved, so it restarts whenever that value changes and
        // does nothing once it is true.
        if (searchResolved) return@LaunchedEffect
        // The first poll waits one interval instead of firing as soon as the screen appears.
        delay(3_000)
        while (true) {
            val now = coordinator.pollSearchStatus()
            // A null poll result does not stop the loop; only an explicit resolved flag breaks it.
            // Otherwise it runs until the effect is cancelled by a key change or by leaving
            // composition.
            if (now?.searchResolved == true) break
            delay(3_000)
        }
    }

    ScreenContainer(modifier = Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToSearch() },
            onClose = onClose,
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        Text(text = stringResource(R.string.kyb_results_title), style = DiditTypography.title, color = ThemeManager.primary)
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.kyb_results_description, searchedDisplay),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )

        // The registration-number hint appears only when the response reports a
        // registration-number search and the saved number has at least three characters after
        // trimming.
        if (response?.searchedBy == "registration_number" && regNumber.trim().length >= 3) {
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.kyb_results_searched_by_registration_number),
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1,
            )
            Text(
                text = stringResource(R.string.kyb_results_search_as_company_name),
                style = DiditTypography.smallCaption.copy(textDecoration = TextDecoration.Underline),
                color = ThemeManager.button1,
                modifier = Modifier.clickable(enabled = !isLoading) {
                    scope.launch { coordinator.searchSavedRegistrationNumberAsCompanyName() }
                },
            )
        }

        // Spinner row shown for as long as the search is unresolved, including before any response
        // has arrived.
        if (!searchResolved) {
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.alpha(0.8f),
            ) {
                CircularProgressIndicator(
                    strokeWidth = 1.5.dp,
                    modifier = Modifier.size(12.dp),
                    color = ThemeManager.surface1,
                )
                Text(
                    text = stringResource(R.string.kyb_results_still_searching),
                    fontSize = 11.sp,
                    color = ThemeManager.surface1,
                )
            }
        }

        Spacer(Modifier.height(DiditDimensions.spacingLG))

        // The empty-state box needs both no companies and a resolved search. While still searching
        // with no results, the empty list branch is used instead.
        if (companies.isEmpty() && searchResolved) {
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(DiditDimensions.spacingLG),
            ) {
                Text(
                    text = stringResource(R.string.kyb_results_empty),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.kyb_results_empty_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                )
            }
            // A weighted spacer fills the same space the list would take, keeping the footer and
            // button at the bottom.
            Spacer(Modifier.weight(1f))
        } else {
            // The weight lets the list take the space left between header and footer and scroll
            // within it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            ) {
                items(companies.size) { index ->
                    val company = companies[index]
                    // Selection is matched by kybResponseId rather than by instance, so a card
                    // stays highlighted when polling returns a new list holding a company with the
                    // same id.
                    val isSelected = selectedCompany?.kybResponseId == company.kybResponseId
                    // Remembering per company keeps the same click lambda across recompositions
                    // until that item's company changes.
                    val onSelect = remember(company) { { selectedCompany = company } }
                    CompanyCard(
                        company = company,
                        isSelected = isSelected,
                        onClick = onSelect,
                        searchCountryCode = searchCountry,
                    )
                }
            }
        }

        // The error line appears only when the coordinator holds a non-null message, and it is
        // drawn in a fixed red rather than a theme color.
        errorMessage?.let {
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(text = it, style = DiditTypography.smallCaption, color = Color(0xFFE53E3E))
        }

        // Fallback link to manual entry.
        DiditFlowRow(
            modifier = Modifier.fillMaxWidth(),
            verticalSpacing = 2.dp,
            centerRows = true,
        ) {
            // The trailing space separates this text from the link when both sit on the same flow
            // row.
            Text(text = stringResource(R.string.kyb_results_didnt_find) + " ", fontSize = 14.sp, color = ThemeManager.surface1)
            Text(
                text = stringResource(R.string.kyb_results_manual_entry),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = ThemeManager.button1,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { coordinator.navigateTo(KybScreen.MANUAL_ENTRY) },
            )
        }

        Spacer(Modifier.height(DiditDimensions.spacingMD))
        // Shows the loading indicator while a request runs and is enabled only when a company is
        // selected and nothing is loading.
        PrimaryButton(
            text = stringResource(R.string.kyb_results_check_button),
            onClick = {
                val selected = selectedCompany ?: return@PrimaryButton
                scope.launch { coordinator.selectCompany(selected) }
            },
            enabled = selectedCompany != null && !isLoading,
            loading = isLoading,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }
}
