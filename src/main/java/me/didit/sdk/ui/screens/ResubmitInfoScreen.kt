/*
 * Builds the screen shown when a verification session must be resubmitted, and lists the reasons
 * the session was sent back. The step data is read from the SDK while the screen composes. Its
 * resubmit reasons are sorted into a list of triples, and a reasons card is drawn only if that
 * list is not empty. Each row converts the raw feature name through a FeatureType lookup and the
 * raw reason code through a fixed map of string resources. When no match is found, both fall back
 * to turning the raw text into readable words. The screen keeps no state of its own, and the only
 * way out is the continue button, which calls the caller's callback.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Resubmit information screen.
 *
 * Shows why the session needs to be resubmitted and lets the user continue.
 */
@Composable
fun ResubmitInfoScreen(
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The step data is read again on every composition. When it is null, the safe-call chain below
    // ends in an empty list, and the reasons card is left out.
    val stepData = DiditSdk.getSessionStepData()
    // Sorting by the map key gives a fixed row order whatever order the map iterates in. For
    // example, keys "LIVENESS" and "ID_VERIFICATION" come out with ID_VERIFICATION first. The key
    // stays as the first triple element but is used only for this sort. The card reads only the
    // feature and reason parts, and orEmpty turns a null at any step into an empty list.
    val reasonEntries = stepData?.resubmitReasons
        ?.entries
        ?.sortedBy { it.key }
        ?.map { (featureValue, detail) -> Triple(featureValue, detail.feature, detail.reason) }
        .orEmpty()

    // The middle column is given weight(1f) before verticalScroll. It therefore takes only the
    // height the bottom column leaves free and scrolls inside that space, so the button area stays
    // pinned to the bottom.
    ScreenContainer(modifier = modifier) {
        // Scrollable middle column with logo + title
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo's top padding is the only gap above it, because the column itself pads only
            // horizontally.
            AppLogo(
                modifier = Modifier.padding(top = DiditDimensions.spacingLG),
                height = DiditDimensions.logoHeightLarge,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            Text(
                text = stringResource(R.string.resubmit_modal_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.resubmit_modal_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
            )

            // Declined reasons card
            if (reasonEntries.isNotEmpty()) {
                // This spacer sits inside the condition so that no extra gap appears under the
                // description when the card is left out.
                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
                ReasonsCard(reasons = reasonEntries)
            }

            // The trailing spacer keeps the last scrolled item from touching the fixed button area
            // below.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        // Fixed bottom button
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(bottom = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ButtonSeparator()

            // The click goes straight to onContinue, and the screen does no work of its own before
            // handing off.
            PrimaryButton(
                text = stringResource(R.string.resubmit_continue_button),
                onClick = onContinue,
            )

            PoweredByView()
        }
    }
}

/**
 * Card displaying the reasons why the session was declined.
 *
 * Each row shows:
 * - A warning icon
 * - Translated feature name
 * - Translated reason code (e.g. "Low face match similarity", "Document expired")
 */
@Composable
private fun ReasonsCard(
    reasons: List<Triple<String, String, String>>,
) {
    // Modifier order matters here. Background and border are applied before padding, so both are
    // drawn on the card's outer edge and only the content is inset. Both use the same 12dp shape,
    // so the border follows the filled corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = ThemeManager.surface2,
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = ThemeManager.secondary.copy(alpha = 0.2f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.resubmit_reasons_title),
            style = DiditTypography.body,
            fontWeight = FontWeight.Medium,
            color = ThemeManager.primary,
        )

        // The spacedBy spacing also applies around this spacer. The gap between the title and the
        // first row is therefore spacingSM + 4dp + spacingSM.
        Spacer(modifier = Modifier.height(4.dp))

        // The first triple element, the sort key, is dropped here. Only the feature name and the
        // reason code reach each row.
        reasons.forEachIndexed { index, (_, featureName, reasonCode) ->
            ReasonRow(featureName = featureName, reasonCode = reasonCode)

            // A divider is placed only between rows, never after the last one. With three reasons,
            // dividers follow the rows at index 0 and 1 but not at index 2. Each divider is also a
            // Column child, so spacingSM appears on both sides of it.
            if (index < reasons.size - 1) {
                HorizontalDivider(
                    thickness = 1.dp,
                    color = ThemeManager.surface1.copy(alpha = 0.1f),
                )
            }
        }
    }
}

/**
 * Single reason row with warning icon, feature name, and translated reason code.
 *
 * @param featureName Raw feature name from API
 * @param reasonCode Raw reason code from API (e.g. "LOW_FACE_MATCH_SIMILARITY")
 */
@Composable
private fun ReasonRow(featureName: String, reasonCode: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription makes accessibility services skip the icon, and the two texts
        // beside it carry the meaning. The top padding is applied inside the 20dp size, so the
        // icon is drawn in an area 2dp shorter and shifted down. Combined with Alignment.Top, this
        // sets its vertical position against the first text line.
        Icon(
            painter = painterResource(R.drawable.ic_close_circle_fill),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .padding(top = 2.dp),
            tint = DiditColors.warning,
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The feature label is shown in medium weight above the reason, in the row's second
            // column.
            Text(
                text = translateFeatureName(featureName),
                style = DiditTypography.body,
                fontWeight = FontWeight.Medium,
                color = ThemeManager.primary,
            )

            // The reason text is a composable lookup, so it picks up the current locale's string
            // resources.
            Text(
                text = translateReasonCode(reasonCode),
                style = DiditTypography.caption,
                color = ThemeManager.secondary,
            )
        }
    }
}

/**
 * Translates a feature name from the API to a user-facing label.
 *
 * Normalizes to uppercase for matching.
 */
private fun translateFeatureName(featureName: String): String {
    // The name is uppercased before the lookup, so "liveness" and "LIVENESS" are looked up the
    // same way. A null from fromValue means there was no match, and the fallback below is used.
    val featureType = FeatureType.fromValue(featureName.uppercase())
    // The fallback starts from the raw name, not the uppercased copy. It still gives the same
    // result because it lowercases everything. For example, "proof_of_age" becomes "Proof of age".
    if (featureType != null) return featureType.label

    // Fallback: humanize unknown feature names (e.g. "FUTURE_FEATURE" -> "Future feature")
    return featureName.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
}

/**
 * The keys are in uppercase underscore form, which translateReasonCode produces before it looks a
 * code up. "DEFAULT" is an ordinary entry matched only by the literal code DEFAULT. Codes that are
 * not in the map do not fall back to it; they are turned into readable words instead.
 */
private val reasonCodeResources = mapOf(
    "ADDRESS_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_address_mismatch_with_provided,
    "AGE_BELOW_MINIMUM" to R.string.resubmit_reason_age_below_minimum,
    "AGE_NOT_DETECTED" to R.string.resubmit_reason_age_not_detected,
    "AGE_VERIFICATION_FAILED" to R.string.resubmit_reason_age_verification_failed,
    "AML_CHECK_FAILED" to R.string.resubmit_reason_aml_check_failed,
    "BARCODE_NOT_DETECTED" to R.string.resubmit_reason_barcode_not_detected,
    "BARCODE_VALIDATION_FAILED" to R.string.resubmit_reason_barcode_validation_failed,
    "BLACKLISTED" to R.string.resubmit_reason_blacklisted,
    "BREACHED_EMAIL_DETECTED" to R.string.resubmit_reason_breached_email_detected,
    "COULD_NOT_DETECT_DOCUMENT_TYPE" to R.string.resubmit_reason_could_not_detect_document_type,
    "COULD_NOT_PERFORM_AML_SCREENING" to R.string.resubmit_reason_could_not_perform_aml_screening,
    "COULD_NOT_PERFORM_DATABASE_VALIDATION" to R.string.resubmit_reason_could_not_perform_database_validation,
    "COULD_NOT_RECOGNIZE_DOCUMENT" to R.string.resubmit_reason_could_not_recognize_document,
    "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to R.string.resubmit_reason_country_from_document_does_not_match_country_from_ip,
    "COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_country_mismatch_with_provided,
    "CUSTOM_STATUS_RULE_TRIGGERED" to R.string.resubmit_reason_custom_status_rule_triggered,
    "DATABASE_VALIDATION_FAILED" to R.string.resubmit_reason_database_validation_failed,
    "DATABASE_VALIDATION_NO_MATCH" to R.string.resubmit_reason_database_validation_no_match,
    "DATABASE_VALIDATION_PARTIAL_MATCH" to R.string.resubmit_reason_database_validation_partial_match,
    "DATA_INCONSISTENT" to R.string.resubmit_reason_data_inconsistent,
    "DATE_OF_BIRTH_NOT_DETECTED" to R.string.resubmit_reason_date_of_birth_not_detected,
    "DEFAULT" to R.string.resubmit_reason_default,
    "DISPOSABLE_EMAIL_DETECTED" to R.string.resubmit_reason_disposable_email_detected,
    "DISPOSABLE_NUMBER_DETECTED" to R.string.resubmit_reason_disposable_number_detected,
    "DOB_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_dob_mismatch_with_provided,
    "DOCUMENT_COUNTRY_NOT_ALLOWED" to R.string.resubmit_reason_document_country_not_allowed,
    "DOCUMENT_EXPIRED" to R.string.resubmit_reason_document_expired,
    "DOCUMENT_METADATA_MISMATCH" to R.string.resubmit_reason_document_metadata_mismatch,
    "DOCUMENT_NAME_DIFFERENT_FROM_OTHER_APPROVED_DOCUMENTS" to R.string.resubmit_reason_document_name_different_from_other_approved_documents,
    "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to R.string.resubmit_reason_document_not_supported_for_application,
    "DOCUMENT_NUMBER_NOT_DETECTED" to R.string.resubmit_reason_document_number_not_detected,
    "DOCUMENT_SIDES_MISMATCH" to R.string.resubmit_reason_document_sides_mismatch,
    "EXPIRATION_DATE_NOT_DETECTED" to R.string.resubmit_reason_expiration_date_not_detected,
    "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to R.string.resubmit_reason_front_side_uploaded_when_back_expected,
    "FULL_NAME_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_full_name_mismatch_with_provided,
    "FUTURE_ISSUE_DATE" to R.string.resubmit_reason_future_issue_date,
    "GENDER_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_gender_mismatch_with_provided,
    "HIGH_FACE_LUMINANCE" to R.string.resubmit_reason_high_face_luminance,
    "HIGH_FACE_OCCLUSION" to R.string.resubmit_reason_high_face_occlusion,
    "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_identification_number_mismatch_with_provided,
    "INVALID_DATE" to R.string.resubmit_reason_invalid_date,
    "INVALID_DOCUMENT_TYPE" to R.string.resubmit_reason_invalid_document_type,
    "LOW_FACE_LUMINANCE" to R.string.resubmit_reason_low_face_luminance,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.resubmit_reason_low_face_match_similarity,
    "LOW_FACE_QUALITY" to R.string.resubmit_reason_low_face_quality,
    "LOW_LIVENESS_SCORE" to R.string.resubmit_reason_low_liveness_score,
    "MAXIMUM_AGE_EXCEEDED" to R.string.resubmit_reason_maximum_age_exceeded,
    "MINIMUM_AGE_NOT_MET" to R.string.resubmit_reason_minimum_age_not_met,
    "MISSING_ADDRESS_INFORMATION" to R.string.resubmit_reason_missing_address_information,
    "MRZ_NOT_DETECTED" to R.string.resubmit_reason_mrz_not_detected,
    "MRZ_VALIDATION_FAILED" to R.string.resubmit_reason_mrz_validation_failed,
    "MULTIPLE_FACES_DETECTED" to R.string.resubmit_reason_multiple_faces_detected,
    "NAME_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_name_mismatch_with_provided,
    "NAME_NOT_DETECTED" to R.string.resubmit_reason_name_not_detected,
    "NATIONALITY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_nationality_mismatch_with_provided,
    "NO_FACE_DETECTED" to R.string.resubmit_reason_no_face_detected,
    "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_poa_country_mismatch_with_provided,
    "POA_DOCUMENT_EXPIRED" to R.string.resubmit_reason_poa_document_expired,
    "POA_DOCUMENT_NOT_SUPPORTED" to R.string.resubmit_reason_poa_document_not_supported,
    "POA_NAME_NOT_DETECTED" to R.string.resubmit_reason_poa_name_not_detected,
    "POOR_DOCUMENT_QUALITY" to R.string.resubmit_reason_poor_document_quality,
    "PORTRAIT_IMAGE_NOT_DETECTED" to R.string.resubmit_reason_portrait_image_not_detected,
    "PORTRAIT_MANIPULATION_DETECTED" to R.string.resubmit_reason_portrait_manipulation_detected,
    "POSSIBLE_MATCH_FOUND" to R.string.resubmit_reason_possible_match_found,
    "PRINTED_COPY_DETECTED" to R.string.resubmit_reason_printed_copy_detected,
    "PRIVATE_NETWORK_DETECTED" to R.string.resubmit_reason_private_network_detected,
    "QR_NOT_DETECTED" to R.string.resubmit_reason_qr_not_detected,
    "QR_VALIDATION_FAILED" to R.string.resubmit_reason_qr_validation_failed,
    "SCREEN_CAPTURE_DETECTED" to R.string.resubmit_reason_screen_capture_detected,
    "UNABLE_TO_EXTRACT_ISSUE_DATE" to R.string.resubmit_reason_unable_to_extract_issue_date,
    "UNSUPPORTED_DOCUMENT_LANGUAGE" to R.string.resubmit_reason_unsupported_document_language,
    "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to R.string.resubmit_reason_verification_code_attempts_exceeded,
    "VOIP_NUMBER_DETECTED" to R.string.resubmit_reason_voip_number_detected,
)

/**
 * Translates a reason code from the API to a user-facing localized string.
 *
 * Unknown codes are humanized as fallback.
 */
@Composable
private fun translateReasonCode(reasonCode: String): String {
    // Only case and spaces are normalized. For example, "low face match similarity" becomes
    // "LOW_FACE_MATCH_SIMILARITY" and finds its resource, while hyphens or other separators are
    // left as they are and will not match.
    val key = reasonCode.uppercase().replace(" ", "_")
    // A null resId means the code has no entry in the map.
    val resId = reasonCodeResources[key]

    // Because stringResource is composable, this function must be @Composable and can run only
    // during composition. Making it a plain helper would stop it from compiling.
    if (resId != null) {
        // The localized string replaces the raw code entirely, so the code itself is never shown
        // for known reasons.
        return stringResource(resId)
    }

    // Fallback: humanize unknown reason codes
    // (e.g. "SOME_FUTURE_REASON" -> "Some future reason")
    return reasonCode.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
}
