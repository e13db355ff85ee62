/*
 * Shows an editable company form for the KYB step, seeded from the coordinator's kybCheck result
 * and falling back to the session's kybCompany data, then validates it and submits it. Data flows
 * from the coordinator's flows into initialFormState, then into formState, which CompanyFormFields
 * edits through onStateChange. A button press either fills fieldErrors and scrolls to the first
 * bad field, or builds a KybCompanyData and launches coordinator.submitCompany. The private
 * helpers trim stored incorporation dates to their date part and split a stored phone into a
 * calling code, a country and digits.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * KYB company confirmation and editing step.
 */
@Composable
internal fun CompanyConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val kybCheck by coordinator.kybCheck.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // remember has no keys, so both coordinator values are read once when the screen enters
    // composition and are not re-read on later recompositions.
    val sessionStepData = remember { coordinator.sessionStepData }
    val acceptedCountryCodes = remember { coordinator.acceptedCountries }

    // Resources are resolved here in composable scope because the onClick lambda below is not
    // composable and can only format the captured templates.
    val requiredMsgTemplate = stringResource(R.string.kyb_validation_required)
    val invalidEmailMsg = stringResource(R.string.kyb_validation_invalid_email)
    val submissionFailedTemplate = stringResource(R.string.kyb_submission_failed)

    // ── Form state initialized from server response or session step data ──
    val initialFormState = remember(kybCheck, sessionStepData) {
        // Each field takes the check value first, then the session value, then an empty string.
        // alternativeNames, legalEntityIdentifier and locationOfRegistration come only from the
        // check. With no usable phone, the phone fields default to calling code "1", country "US"
        // and an empty number.
        val check = kybCheck
        val session = sessionStepData?.kybCompany
        val phone = check?.phone ?: session?.phone
        val countryCode = check?.countryCode ?: session?.countryCode
        val prefill = parsePhonePrefill(phone, countryCode)
        CompanyFormState(
            companyName = check?.companyName ?: session?.companyName ?: "",
            alternativeNames = check?.alternativeNames ?: "",
            registrationNumber = check?.registrationNumber ?: session?.registrationNumber ?: "",
            taxNumber = check?.taxNumber ?: session?.taxNumber ?: "",
            countryCode = check?.countryCode ?: session?.countryCode ?: "",
            region = check?.region ?: session?.region ?: "",
            companyType = check?.companyType ?: session?.companyType ?: "",
            incorporationDate = resolveIncorporationDate(check, session),
            legalEntityIdentifier = check?.legalEntityIdentifier ?: "",
            locationOfRegistration = check?.locationOfRegistration ?: "",
            legalAddress = check?.registeredAddress ?: session?.registeredAddress ?: "",
            natureOfBusiness = check?.natureOfBusiness ?: session?.natureOfBusiness ?: "",
            website = check?.website ?: session?.website ?: "",
            email = check?.email ?: session?.email ?: "",
            phoneCountryCallingCode = prefill?.callingCode ?: "1",
            phoneCountryAlpha2Code = prefill?.alpha2Code ?: "US",
            phoneNationalNumber = prefill?.nationalNumber ?: "",
        )
    }

    // Holds the user's edits. It is seeded once from the first initialFormState, so when kybCheck
    // later changes and initialFormState is recomputed, the edited state is not replaced.
    var formState by remember { mutableStateOf(initialFormState) }
    // This is a snapshot state map, so adding or removing an error recomposes the fields that read
    // it. Its keys are those returned by validateCompanyData.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    // This is a plain map, so writing to it never triggers recomposition. It is passed to
    // CompanyFormFields and read on a failed submit as vertical scroll offsets keyed by field.
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A tap on any empty part of the screen drops focus and hides the soft keyboard.
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboard?.hide()
                })
            }
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(currentStep, totalSteps, onClose = onClose)

        // The scroll state is created outside the Column so the button's onClick can also use it
        // to scroll to an invalid field.
        val scrollState = rememberScrollState()

        // weight(1f) gives the scrolling column only the height left over, which keeps the button
        // and footer below it always on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(DiditDimensions.spacingXL))

            Text(
                text = stringResource(R.string.kyb_confirmation_title),
                color = ThemeManager.primary,
                style = DiditTypography.title,
            )
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.kyb_confirmation_description),
                color = ThemeManager.secondary,
                style = DiditTypography.body,
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // ── Form Fields ──
            CompanyFormFields(
                state = formState,
                onStateChange = { formState = it },
                errors = fieldErrors,
                onClearError = { key -> fieldErrors.remove(key) },
                true,
                acceptedCountryCodes = acceptedCountryCodes,
                fieldPositions = fieldPositions,
            )

            // Error banner
            errorMessage?.let { error ->
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                // Shown only while the coordinator's errorMessage is non-null. Each button press
                // calls clearError first, so a stale message disappears on a retry.
                Text(
                    text = String.format(submissionFailedTemplate, error),
                    color = Color(0xFFE53E3E),
                    style = DiditTypography.smallCaption,
                )
            }

            Spacer(Modifier.height(DiditDimensions.spacingLG))
        }

        // ── Button ──
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        // While isLoading is true, the label switches to the confirming text and enabled is false,
        // so the form cannot be submitted again mid-request.
        PrimaryButton(
            text = if (isLoading) {
                stringResource(R.string.kyb_confirmation_confirming)
            } else {
                stringResource(R.string.kyb_confirmation_button)
            },
            onClick = {
                focusManager.clearFocus()
                keyboard?.hide()
                coordinator.clearError()
                val errors = validateCompanyData(
                    data = formState,
                    requiredMessage = { field -> String.format(requiredMsgTemplate, field) },
                    invalidEmailMessage = invalidEmailMsg,
                )
                fieldErrors.clear()
                fieldErrors.putAll(errors)

                if (errors.isNotEmpty()) {
                    // The scroll target is the first error field's stored position minus 40,
                    // clamped at 0. For example, 300 scrolls to 260 and 25 scrolls to 0. A key
                    // with no recorded position scrolls to the top.
                    val firstKey = firstErrorField(errors)
                    val targetY = if (firstKey != null) {
                        fieldPositions[firstKey] ?: 0
                    } else {
                        0
                    }
                    // animateScrollTo suspends, so it runs in the screen's coroutine scope rather
                    // than directly in the click handler.
                    scope.launch {
                        scrollState.animateScrollTo(maxOf(0, targetY - 40))
                    }
                } else {
                    // A blank national number gives a null phone. Otherwise every non-digit is
                    // stripped and the result is prefixed with "+" and the calling code. For
                    // example, code "44" with "7700 900123" gives "+447700900123".
                    val phoneE164 = formState.phoneNationalNumber.takeIf { it.isNotBlank() }
                        ?.let { "+${formState.phoneCountryCallingCode}${it.replace(Regex("[^0-9]"), "")}" }
                    // Optional text fields are trimmed, and a blank becomes null. companyName is
                    // trimmed but always sent, even if empty. countryCode, incorporationDate and
                    // registeredCapitalCurrency are not trimmed. A capital amount that does not
                    // parse as a number is sent as null.
                    val data = KybCompanyData(
                        companyName = formState.companyName.trim(),
                        registrationNumber = formState.registrationNumber.trim().takeIf { it.isNotBlank() },
                        countryCode = formState.countryCode,
                        region = formState.region.trim().takeIf { it.isNotBlank() },
                        incorporationDate = formState.incorporationDate.takeIf { it.isNotBlank() },
                        taxNumber = formState.taxNumber.trim().takeIf { it.isNotBlank() },
                        legalAddress = formState.legalAddress.trim().takeIf { it.isNotBlank() },
                        companyType = formState.companyType.trim().takeIf { it.isNotBlank() },
                        alternativeNames = formState.alternativeNames.trim().takeIf { it.isNotBlank() },
                        natureOfBusiness = formState.natureOfBusiness.trim().takeIf { it.isNotBlank() },
                        registeredCapitalAmount = formState.registeredCapitalAmount.trim().toDoubleOrNull(),
                        registeredCapitalCurrency = formState.registeredCapitalCurrency.takeIf { it.isNotBlank() },
                        website = formState.website.trim().takeIf { it.isNotBlank() },
                        email = formState.email.trim().takeIf { it.isNotBlank() },
                        phone = phoneE164,
                        legalEntityIdentifier = formState.legalEntityIdentifier.trim().takeIf { it.isNotBlank() },
                        locationOfRegistration = formState.locationOfRegistration.trim().takeIf { it.isNotBlank() },
                        controlScheme = formState.controlScheme.trim().takeIf { it.isNotBlank() },
                    )
                    // The return value of submitCompany is ignored. The screen reacts only through
                    // the coordinator's isLoading and errorMessage flows collected above.
                    scope.launch { coordinator.submitCompany(data) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }
}

/**
 * Keeps only a leading yyyy-MM-dd shape, without checking that month or day are in range.
 * "2015-03-09T00:00:00Z" gives "2015-03-09". "09/03/2015", blank or null gives "".
 */
private fun normalizeIncorporationDate(value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isBlank()) return ""
    val match = Regex("^(\\d{4}-\\d{2}-\\d{2})").find(trimmed)
    return match?.groupValues?.get(1) ?: ""
}

/**
 * The first non-blank candidate wins: the check's own date, then its registryData date, then the
 * session's date. If none match, the result is "".
 */
private fun resolveIncorporationDate(check: KybCheckResponse?, session: KybCompanySummaryRaw?): String {
    return normalizeIncorporationDate(check?.incorporationDate)
        .ifBlank { normalizeIncorporationDate(check?.registryData?.incorporationDate) }
        .ifBlank { normalizeIncorporationDate(session?.incorporationDate) }
}

/**
 * Accepts only "+", one to four digits, at least one whitespace character, then the rest. "+44
 * 7700 900123" gives code "44" and digits "7700900123". "+447700900123" has no space and returns
 * null. If fewer than four digits remain after stripping non-digits, it also returns null, so the
 * form's phone defaults apply.
 */
private fun parsePhonePrefill(phone: String?, companyCountryCode: String?): PhonePrefill? {
    val pattern = Regex("^\\+(\\d{1,4})\\s+(.+)$")
    val match = pattern.find(phone?.trim().orEmpty()) ?: return null
    val callingCode = match.groupValues[1]
    val digits = match.groupValues[2].replace(Regex("[^0-9]"), "")
    if (digits.length < 4) return null
    return PhonePrefill(callingCode, resolvePhoneCountryAlpha2Code(callingCode, companyCountryCode), digits)
}

/**
 * The company's country is kept when it is a two-letter code whose calling code equals the
 * phone's. This way a calling code shared by several countries resolves to the company's own
 * country. Otherwise the country is looked up by calling code alone, falling back to "US".
 */
private fun resolvePhoneCountryAlpha2Code(callingCode: String, companyCountryCode: String?): String {
    val company = companyCountryCode?.trim()?.uppercase()
    if (company != null && company.length == 2 && CountryUtils.alpha2ToCallingCode(company) == callingCode) {
        return company
    }
    return CountryUtils.callingCodeToAlpha2(callingCode) ?: "US"
}
