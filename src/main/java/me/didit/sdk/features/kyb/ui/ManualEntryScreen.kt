/*
 * Shows a form for entering company details by hand, prefilled from the coordinator's search name,
 * registration number and country. On submit it validates the form, shows per-field errors and
 * scrolls to the first one, or else builds a KybCompanyData and passes it to
 * coordinator.submitCompany. Loading, error and provider-availability flags come from coordinator
 * flows and drive the button label, the error line and a notice. The form state, the error map and
 * the field-position map are shared between CompanyFormFields and the submit handler.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentStep and totalSteps are only forwarded to the header, and onClose is passed through as
 * is, so a null onClose is left for the header to handle.
 */
@Composable
fun ManualEntryScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val providerUnavailable by coordinator.registryProviderUnavailable.collectAsState()
    // searchCountry is read only to seed the initial form state, so later changes to it do not
    // reset a form the user is editing.
    val searchCountry by coordinator.searchCountry.collectAsState()

    // The accepted country list is captured once per composition by a remember with no key.
    val acceptedCountries = remember { coordinator.acceptedCountries }
    // stringResource is composable and cannot be called inside the onClick lambda, so the
    // validation and failure texts are resolved here and captured.
    val requiredMsg = stringResource(R.string.kyb_validation_required)
    val invalidEmailMsg = stringResource(R.string.kyb_validation_invalid_email)
    val submissionFailed = stringResource(R.string.kyb_submission_failed)

    // Seeded once from the coordinator's current search values; the user's edits then live only in
    // this state.
    var formState by remember {
        mutableStateOf(
            CompanyFormState(
                companyName = coordinator.searchCompanyName.value,
                registrationNumber = coordinator.searchRegistrationNumber.value,
                countryCode = searchCountry ?: "",
            ),
        )
    }
    // fieldErrors is a snapshot map, so adding or removing entries recomposes the fields that show
    // errors. fieldPositions is a plain map, read only in the submit handler as a
    // field-to-scroll-offset lookup, so changes to it need not trigger recomposition.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            // Tapping outside the fields dismisses focus and the keyboard
            .pointerInput(Unit) {
                // The Unit key keeps the gesture detector from restarting on recomposition; any
                // tap clears focus and hides the keyboard if one is available.
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
            }
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        // Header
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackFromManualEntry() },
            onClose = onClose,
        )

        // Created outside the Column so the submit handler, which sits below the scrolling area,
        // can animate the same scroll state.
        val scrollState = rememberScrollState()

        // Scrollable content
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            Text(
                text = stringResource(R.string.kyb_manual_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.kyb_manual_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
            )

            // The notice appears only while the coordinator reports the registry provider as
            // unavailable.
            if (providerUnavailable) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.kyb_manual_provider_unavailable),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.surface1,
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Each field's error is removed through onClearError, leaving the other errors in
            // place.
            CompanyFormFields(
                state = formState,
                onStateChange = { formState = it },
                errors = fieldErrors,
                onClearError = { field -> fieldErrors.remove(field) },
                showCountry = true,
                acceptedCountryCodes = acceptedCountries,
                fieldPositions = fieldPositions,
            )

            // Error
            errorMessage?.let { error ->
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // submissionFailed is used as a format pattern with the coordinator's error
                // message substituted into it.
                Text(
                    text = String.format(submissionFailed, error),
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        // Submit button
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // The label switches while loading, and enabled = !isLoading also blocks a second submit
        // during that time.
        val buttonText = if (isLoading) {
            stringResource(R.string.kyb_manual_submitting)
        } else {
            stringResource(R.string.kyb_manual_button)
        }
        PrimaryButton(
            text = buttonText,
            onClick = {
                focusManager.clearFocus()
                keyboardController?.hide()
                coordinator.clearError()

                val errors = validateCompanyData(
                    data = formState,
                    requiredMessage = { field -> String.format(requiredMsg, field) },
                    invalidEmailMessage = invalidEmailMsg,
                )

                if (errors.isNotEmpty()) {
                    // The map is cleared before the new errors are added, so errors from an
                    // earlier attempt that are now fixed do not linger.
                    fieldErrors.clear()
                    fieldErrors.putAll(errors)
                    val firstField = firstErrorField(errors)
                    // If the first failing field has no recorded position, or there is none, the
                    // target is 0 (the top). A position of 300 scrolls to 260, leaving a 40-pixel
                    // margin, and a position of 25 is clamped to 0.
                    val scrollTarget = firstField?.let { fieldPositions[it] } ?: 0
                    scope.launch {
                        scrollState.animateScrollTo(maxOf(0, scrollTarget - 40))
                    }
                    // Returns only from the click lambda, so nothing is built or submitted while
                    // errors remain.
                    return@PrimaryButton
                }

                fieldErrors.clear()

                val companyData = KybCompanyData(
                    companyName = formState.companyName.trim(),
                    registrationNumber = formState.registrationNumber.trim().ifBlank { null },
                    countryCode = formState.countryCode,
                    region = formState.region.trim().ifBlank { null },
                    incorporationDate = formState.incorporationDate.ifBlank { null },
                    taxNumber = formState.taxNumber.trim().ifBlank { null },
                    legalAddress = formState.legalAddress.trim().ifBlank { null },
                    companyType = formState.companyType.trim().ifBlank { null },
                    alternativeNames = formState.alternativeNames.trim().ifBlank { null },
                    natureOfBusiness = formState.natureOfBusiness.trim().ifBlank { null },
                    registeredCapitalAmount = formState.registeredCapitalAmount.trim().toDoubleOrNull(),
                    registeredCapitalCurrency = formState.registeredCapitalCurrency.ifBlank { null },
                    website = formState.website.trim().ifBlank { null },
                    email = formState.email.trim().ifBlank { null },
                    phone = if (formState.phoneNationalNumber.isNotBlank()) {
                        "+${formState.phoneCountryCallingCode}${formState.phoneNationalNumber.replace("[^0-9]".toRegex(), "")}"
                    } else {
                        // The phone is built only when the national number is not blank.
                        // Non-digits are stripped, so calling code 34 with "612 345-678" gives
                        // "+34612345678". Most other text fields are trimmed and blank becomes
                        // null, but incorporationDate and registeredCapitalCurrency are only
                        // blank-checked, not trimmed. registeredCapitalAmount becomes null when it
                        // does not parse, so "1,000" gives null and "1500.5" gives 1500.5.
                        null
                    },
                    legalEntityIdentifier = formState.legalEntityIdentifier.trim().ifBlank { null },
                    locationOfRegistration = formState.locationOfRegistration.trim().ifBlank { null },
                    controlScheme = formState.controlScheme.trim().ifBlank { null },
                )

                scope.launch {
                    // Runs in the composition's coroutine scope, so the call is cancelled if this
                    // screen leaves composition. Its result shows up only through the
                    // coordinator's loading and error flows collected above.
                    coordinator.submitCompany(companyData)
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
        )

        // The button and footer sit outside the scrolling Column, so they stay pinned at the
        // bottom while the form scrolls.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }
}
