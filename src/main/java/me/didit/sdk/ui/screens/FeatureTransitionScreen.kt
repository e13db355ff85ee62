/*
 * Renders the interstitial screen shown before the next verification feature: a step header, a
 * title naming which occurrence of the feature comes next, an optional silent looping video, an
 * info caption, and a bottom block with the continue button. One feature type string drives both
 * the video choice and the display name through separate `when` tables, so a type must be added to
 * each table to get both. Types missing from these tables get no video and a capitalized raw name.
 * The screen takes no action of its own; it only passes control out through onClose and
 * onContinue.
 */
package me.didit.sdk.ui.screens

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import me.didit.sdk.R
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Feature transition screen shown between verification steps.
 * Displays progress, explanation of what's about to happen, and what will be verified.
 */
@Composable
fun FeatureTransitionScreen(
    featureStep: SessionCurrentStep,
    instanceNumber: Int,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit
) {
    // Recomputed only when featureStep changes. The same string then feeds the title, the video
    // and the explanation, so all three always describe the same feature.
    val featureType = remember(featureStep) { FeatureTrackingState.getFeatureType(featureStep) }
    // getOrdinalText reads string resources, so it is composable and has to be called here in
    // composition rather than in a plain function or callback.
    val ordinalText = getOrdinalText(instanceNumber)

    // The header gets currentFeatureIndex + 1, turning the zero-based index into a one-based step:
    // index 0 of 3 total shows step 1 of 3.
    ScreenContainer {
        // Progress Header with step indicator
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // Content
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG, vertical = 0.dp)
                .padding(top = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.Start
        ) {
            // Title Section
            TitleSection(
                ordinalText = ordinalText,
                featureType = featureType
            )

            // Video Preview Section
            TransitionVideoPreview(featureType = featureType)

            // Explanation Section
            ExplanationSection(
                featureType = featureType
            )
        }

        // Bottom Section: Button & Security Info
        BottomSection(
            onContinue = onContinue
        )
    }
}

@Composable
private fun TitleSection(
    ordinalText: String,
    featureType: String
) {
    // Resolved once so the title and the description below name the feature identically.
    val featureDisplayName = getFeatureDisplayName(featureType)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start
    ) {
        // Ordinal and display name are positional format arguments, so their order must match the
        // placeholders in feature_transition_title.
        Text(
            text = stringResource(
                id = R.string.feature_transition_title,
                ordinalText,
                featureDisplayName
            ),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Text(
            text = stringResource(
                id = R.string.feature_transition_description,
                featureDisplayName
            ),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

@Composable
private fun TransitionVideoPreview(featureType: String) {
    // Needed only for the package name in the resource URI.
    val context = LocalContext.current

    // Get video resource based on feature type
    val videoResId: Int? = when (featureType) {
        "face", "faceMatch", "liveness", "ageEstimation" -> R.raw.face_scan
        "document" -> R.raw.doc_scan_animate
        "proofOfAddress" -> R.raw.poa_doc_scan
        else -> null
    }

    // No video for this feature type
    if (videoResId == null) return

    // Remembered per resource id. The android.resource scheme with the package name and raw id
    // points VideoView at a bundled raw file, e.g. "document" resolves to doc_scan_animate.
    val videoUri = remember(videoResId) {
        Uri.parse("android.resource://${context.packageName}/$videoResId")
    }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                // The URI is applied only when the factory creates the view. No update block is
                // passed, so later recompositions do not change what this view plays.
                setVideoURI(videoUri)
                // Playback can start only once the player is prepared. Zero volume and looping
                // make the preview a muted animation that repeats.
                setOnPreparedListener { mp ->
                    mp.setVolume(0f, 0f)
                    mp.isLooping = true
                    mp.start()
                }
                // Consume all touch events on the video
                setOnTouchListener { _, _ -> true }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16 / 9f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )

    DisposableEffect(Unit) {
        onDispose { }
    }
}

@Composable
private fun ExplanationSection(featureType: String) {
    // Uses the same display-name table as the title, so unknown types also show the capitalized
    // raw type here.
    val explanation = stringResource(
        id = R.string.feature_transition_explanation,
        getFeatureDisplayName(featureType)
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Has no content description because the caption beside it carries the meaning. The row
        // aligns to Top, and the 2dp top padding inside the 16dp box shifts the glyph down toward
        // the caption's first line.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .padding(top = 2.dp),
            tint = ThemeManager.surface1
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))

        Text(
            text = explanation,
            style = DiditTypography.caption,
            color = ThemeManager.surface1
        )
    }
}

@Composable
private fun BottomSection(
    onContinue: () -> Unit
) {
    // Sits below the weighted scrolling column, so the continue button stays on screen however
    // long the content above grows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Button separator
        ButtonSeparator()

        // Information protection banner
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative like the info icon; the protection caption next to it is what gets read
            // out.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1
            )

            Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))

            Text(
                text = stringResource(R.string.document_info_protection),
                style = DiditTypography.caption,
                color = ThemeManager.surface1
            )
        }

        // Continue Button
        PrimaryButton(
            text = stringResource(R.string.feature_transition_continue),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth()
        )

        // Powered by Didit
        PoweredByView()
    }
}

/**
 * Only instance numbers 2 through 5 use localized resources. Every other value, including 1, gets
 * an English suffix built from its digits, so 1 becomes "1st".
 */
@Composable
private fun getOrdinalText(instanceNumber: Int): String {
    return when (instanceNumber) {
        2 -> stringResource(R.string.feature_transition_ordinal_2)
        3 -> stringResource(R.string.feature_transition_ordinal_3)
        4 -> stringResource(R.string.feature_transition_ordinal_4)
        5 -> stringResource(R.string.feature_transition_ordinal_5)
        else -> {
            // Calculate ordinal for other numbers (e.g., 11th, 12th, 13th, 21st, 22nd, 23rd)
            val j = instanceNumber % 10
            // k catches the teens that break the last-digit rule. For 22, j=2 and k=22, giving
            // "22nd". For 12, k=12, giving "12th". For 111, k=11, giving "111th".
            val k = instanceNumber % 100
            val suffix = when {
                j == 1 && k != 11 -> "st"
                j == 2 && k != 12 -> "nd"
                j == 3 && k != 13 -> "rd"
                else -> "th"
            }
            "$instanceNumber$suffix"
        }
    }
}

/**
 * Maps several types to one name: face, liveness and ageEstimation share the face verification
 * label. faceMatch gets its own label but shares their video. Questionnaire, email, phone and nfc
 * have names but no video.
 */
@Composable
private fun getFeatureDisplayName(featureType: String): String {
    // Any type not listed falls through to the raw string with only its first character
    // uppercased, e.g. "selfie" becomes "Selfie".
    return when (featureType) {
        "face", "liveness", "ageEstimation" -> stringResource(R.string.feature_face_verification)
        "faceMatch" -> stringResource(R.string.feature_face_match)
        "document" -> stringResource(R.string.feature_id_verification)
        "proofOfAddress" -> stringResource(R.string.feature_proof_of_address)
        "questionnaire" -> stringResource(R.string.feature_questionnaire)
        "email" -> stringResource(R.string.feature_email_verification)
        "phone" -> stringResource(R.string.feature_phone_verification)
        "nfc" -> stringResource(R.string.feature_nfc)
        else -> featureType.replaceFirstChar { it.uppercase() }
    }
}
