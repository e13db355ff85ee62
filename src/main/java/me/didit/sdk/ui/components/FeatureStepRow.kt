/*
 * Draws one row of a step list: an icon and a localized label for a FeatureType, tinted with
 * ThemeManager.primary when active and ThemeManager.surface1 otherwise. isBig widens the gap,
 * enlarges the icon and raises the font size. Icon and label come from two separate when
 * expressions over FeatureType that have no else branch, so the compiler forces both to cover
 * every constant, and a new constant must be added to each.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun FeatureStepRow(
    feature: FeatureType,
    isActive: Boolean = false,
    isBig: Boolean = false,
    modifier: Modifier = Modifier
) {
    // One color is computed once and shared by icon and text, so both switch together when
    // isActive changes.
    val color = if (isActive) ThemeManager.primary else ThemeManager.surface1
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            if (isBig) DiditDimensions.spacingMD else DiditDimensions.spacingSM
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Text beside the icon carries the meaning, so the icon gets no content description of
        // its own.
        Icon(
            painter = painterResource(getIconResId(feature)),
            contentDescription = null,
            modifier = Modifier.size(
                if (isBig) DiditDimensions.iconLarge else DiditDimensions.iconMedium
            ),
            tint = color
        )
        // The font size replaces whatever stepTitle defines: 16sp when isBig, 14sp otherwise.
        Text(
            text = feature.localizedLabel(),
            color = color,
            style = if (isBig) DiditTypography.stepTitle.copy(fontSize = 16.sp)
            else DiditTypography.stepTitle.copy(fontSize = 14.sp)
        )
    }
}

/**
 * Several constants share a drawable, such as FACE and LIVENESS, or DOCUMENT_AI and KYB_DOCUMENTS,
 * so those rows look identical apart from their labels.
 */
private fun getIconResId(type: FeatureType): Int = when (type) {
    FeatureType.ID_VERIFICATION -> R.drawable.ic_feature_id_verification
    FeatureType.NFC -> R.drawable.ic_feature_nfc
    FeatureType.FACE, FeatureType.LIVENESS -> R.drawable.ic_feature_liveness
    FeatureType.FACE_MATCH -> R.drawable.ic_feature_face_match
    FeatureType.AGE_ESTIMATION -> R.drawable.ic_feature_age_estimation
    FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> R.drawable.ic_feature_phone
    FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> R.drawable.ic_feature_email
    FeatureType.PROOF_OF_ADDRESS -> R.drawable.ic_feature_poa
    FeatureType.DOCUMENT_AI -> R.drawable.ic_feature_kyb_documents
    FeatureType.QUESTIONNAIRE -> R.drawable.ic_feature_questionnaire
    FeatureType.BUSINESS_VERIFICATION,
    FeatureType.KYB_REGISTRY,
    FeatureType.KYB_COMPANY_AML -> R.drawable.ic_feature_kyb
    FeatureType.KYB_DOCUMENTS -> R.drawable.ic_feature_kyb_documents
    FeatureType.KYB_KEY_PEOPLE -> R.drawable.ic_feature_kyb_key_people
    FeatureType.AML -> R.drawable.ic_feature_aml
    FeatureType.IP_ANALYSIS -> R.drawable.ic_feature_ip
    FeatureType.DATABASE_VALIDATION -> R.drawable.ic_feature_data
}

@Composable
fun FeatureType.localizedLabel(): String = when (this) {
    FeatureType.ID_VERIFICATION -> stringResource(R.string.feature_id_verification)
    FeatureType.NFC -> stringResource(R.string.feature_nfc)
    FeatureType.FACE, FeatureType.LIVENESS -> stringResource(R.string.feature_face_verification)
    FeatureType.FACE_MATCH -> stringResource(R.string.feature_face_match)
    FeatureType.AGE_ESTIMATION -> stringResource(R.string.feature_age_estimation)
    FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> stringResource(R.string.feature_phone_verification)
    FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> stringResource(R.string.feature_email_verification)
    FeatureType.PROOF_OF_ADDRESS -> stringResource(R.string.feature_proof_of_address)
    FeatureType.DOCUMENT_AI -> stringResource(R.string.feature_documents)
    FeatureType.QUESTIONNAIRE -> stringResource(R.string.feature_questionnaire)
    // BUSINESS_VERIFICATION shares its icon with KYB_REGISTRY and KYB_COMPANY_AML but gets its own
    // label, while those two share the company-data label.
    FeatureType.BUSINESS_VERIFICATION -> stringResource(R.string.kyb_feature_label)
    FeatureType.KYB_REGISTRY,
    FeatureType.KYB_COMPANY_AML -> stringResource(R.string.kyb_feature_company_data)
    FeatureType.KYB_DOCUMENTS -> stringResource(R.string.kyb_feature_company_documents)
    FeatureType.KYB_KEY_PEOPLE -> stringResource(R.string.kyb_feature_associated_parties)
    // These three constants return their value property instead of a string resource, so their
    // text is not localized here.
    FeatureType.AML,
    FeatureType.IP_ANALYSIS,
    FeatureType.DATABASE_VALIDATION -> value
}
