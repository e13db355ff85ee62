/*
 * Renders the email verification step as a two-phase screen driven by the coordinator's state
 * flows. In the first phase the user types an address and sends a code. Once showOTPInput turns
 * true, the screen shows a read-only address row with a code input and resend and verify buttons.
 * The coordinator holds all lasting state; the only local state is the typed code. That code is
 * cleared on every path that leaves the code phase, resends, or dismisses an error, so old digits
 * never carry over. Errors appear inline under the email field in the first phase and as a modal
 * dialog in the second.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.email.EmailCoordinator
import me.didit.sdk.features.poa.ui.InfoNote
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentFeatureIndex is zero-based and the header shows it one-based, so index 0 with
 * totalFeatures 3 renders as step 1 of 3. onBack is used only in the email phase; in the code
 * phase, back returns to email entry instead.
 */
@Composable
fun EmailVerificationView(
    coordinator: EmailCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    // Each collectAsState subscription recomposes the screen when the coordinator emits, so the
    // phase, labels and enabled flags below follow the coordinator without local copies.
    val email by coordinator.email.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val countdown by coordinator.countdown.collectAsState()
    val isResendAllowed by coordinator.isResendAllowed.collectAsState()
    val isEmailPreFilled by coordinator.isEmailPreFilled.collectAsState()

    // remember keeps the typed code across recompositions only while this composable stays in the
    // tree; the coordinator never sees it until verifyCode is called.
    var otpCode by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Read once and kept; missing session step data counts as non-sandbox because the comparison
    // is against true.
    val isSandbox = remember { DiditSdk.getSessionStepData()?.isSandbox == true }

    // OTP Error dialog
    if (errorMessage != null && showOTPInput) {
        // Dismissing the dialog or pressing OK does the same two things: it empties the typed code
        // and clears the coordinator error, which closes the dialog and makes the user enter every
        // digit again.
        SdkAlertDialog(
            onDismissRequest = { otpCode = ""; coordinator.dismissError() },
            title = { Text(stringResource(R.string.verification_error_title)) },
            text = { Text(errorMessage ?: "") },
            confirmButton = {
                TextButton(onClick = { otpCode = ""; coordinator.dismissError() }) {
                    Text(stringResource(R.string.common_ok))
                }
            }
        )
    }

    // imePadding lifts the content above the soft keyboard, and verticalScroll lets the column
    // scroll when the keyboard leaves too little height.
    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .padding(horizontal = DiditDimensions.spacingXL)
            .verticalScroll(rememberScrollState())
    ) {
        // Header
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onBack = if (showOTPInput) { { otpCode = ""; coordinator.goBackToInput() } } else onBack,
            onClose = onClose
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        // Title
        Text(
            text = stringResource(R.string.email_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Spacer(Modifier.height(DiditDimensions.spacingSM))

        // Description
        Text(
            text = if (showOTPInput) {
                // codeSize is passed as the format argument, so the text names the expected digit
                // count, for example 6 when the coordinator reports a six-digit code.
                stringResource(R.string.email_description_enter_code, codeSize)
            } else {
                stringResource(R.string.email_description)
            },
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        // Input section
        if (!showOTPInput) {
            // Border colours match the container so the field draws as a borderless pill. Text is
            // drawn at half alpha when disabled, which happens while loading or when the email is
            // pre-filled. The keyboard Done action below hides the keyboard and sends only when
            // isValidEmail passes; it does not check loading or countdown as the send button does.
            val colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = ThemeManager.pillText,
                unfocusedTextColor = ThemeManager.pillText,
                disabledTextColor = ThemeManager.pillText.copy(alpha = 0.5f),
                focusedContainerColor = ThemeManager.surface2,
                unfocusedContainerColor = ThemeManager.surface2,
                disabledContainerColor = ThemeManager.surface2,
                focusedBorderColor = ThemeManager.surface2,
                unfocusedBorderColor = ThemeManager.surface2,
                disabledBorderColor = ThemeManager.surface2,
                cursorColor = ThemeManager.button1
            )

            // Email input - Pill TextField
            OutlinedTextField(
                value = email,
                onValueChange = { coordinator.updateEmail(it) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = stringResource(R.string.email_placeholder),
                        style = DiditTypography.body.copy(fontSize = 13.sp)
                    )
                },
                trailingIcon = {
                    if (email.isNotEmpty() && !isEmailPreFilled) {
                        // The clear button is shown only for a non-empty address that was not
                        // pre-filled, so a pre-filled address cannot be wiped through it.
                        IconButton(onClick = { coordinator.updateEmail("") }) {
                            Icon(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = "Clear",
                                modifier = Modifier.size(16.dp),
                                tint = ThemeManager.secondary
                            )
                        }
                    }
                },
                readOnly = false,
                enabled = !isLoading && !isEmailPreFilled,
                isError = false,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        if (coordinator.isValidEmail()) coordinator.sendCode()
                    }
                ),
                singleLine = true,
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                colors = colors
            )

            // Sandbox notice
            if (isSandbox) {
                // Sandbox sessions show a note under the email field in this phase.
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                InfoNote(stringResource(R.string.sandbox_any_value_email))
            }

            // Error message
            if (errorMessage != null && !showOTPInput) {
                // In this branch showOTPInput is already false; in the code phase the same message
                // goes to the dialog instead of this text.
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                // The colour is a fixed red literal rather than a ThemeManager colour, so it does
                // not change with the theme.
                Text(
                    text = errorMessage ?: "",
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E)
                )
            }
        } else {
            // Show email (readonly with change button)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        ThemeManager.surface2,
                        RoundedCornerShape(DiditDimensions.radiusPanel)
                    )
                    .padding(horizontal = DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_feature_email),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ThemeManager.secondary
                )

                // weight(1f) gives the address all width left after the icon and edit button; a
                // long address is cut to one line with an ellipsis.
                Text(
                    text = email,
                    style = DiditTypography.bodyMedium,
                    color = ThemeManager.secondary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Edit works like the header's back action in this phase: it clears the typed
                // code, then returns to email entry.
                IconButton(
                    onClick = { otpCode = ""; coordinator.goBackToInput() },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_edit),
                        contentDescription = "Edit",
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.secondary
                    )
                }
            }

            // The code input below calls verifyCode by itself when the code is complete, but only
            // while not loading, so a request in flight is not sent twice.
            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // OTP input
            OTPCodeInput(
                code = otpCode,
                onCodeChange = { otpCode = it },
                codeLength = codeSize,
                onCodeComplete = { code -> if (!isLoading) coordinator.verifyCode(code) },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            // Sandbox notice
            if (isSandbox) {
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                // Centred to line up with the centred code input above it.
                InfoNote(stringResource(R.string.sandbox_any_value_email_code), centered = true)
            }
        }

        Spacer(Modifier.weight(1f))

        // Bottom buttons
        ButtonSeparator(DiditDimensions.spacingXL)

        Spacer(Modifier.height(DiditDimensions.spacingSM))

        // The bottom actions switch with the phase: a single send button, or resend plus verify.
        if (!showOTPInput) {
            PrimaryButton(
                text = when {
                    // Loading is checked first, so the sending label replaces any countdown label
                    // while a request runs.
                    isLoading -> stringResource(R.string.email_sending_code)
                    // A positive countdown shows the wait time. Send stays disabled until the
                    // countdown reaches zero or below, the address is valid and nothing is
                    // loading.
                    countdown > 0 -> stringResource(R.string.email_send_code_in, coordinator.formattedCountdown())
                    else -> stringResource(R.string.email_send_code)
                },
                onClick = { coordinator.sendCode() },
                modifier = Modifier.fillMaxWidth(),
                enabled = coordinator.isValidEmail() && !isLoading && countdown <= 0,
                loading = isLoading
            )
        } else {
            // Resend button (secondary)
            SecondaryButton(
                text = if (isResendAllowed) {
                    // Resend clears the typed code before asking the coordinator to send again, so
                    // a new code is never mixed with digits typed for the old one.
                    stringResource(R.string.email_resend)
                } else {
                    // While resend is not allowed, the label shows the coordinator's formatted
                    // countdown, and the button is disabled.
                    stringResource(R.string.email_resend_in, coordinator.formattedCountdown())
                },
                onClick = { otpCode = ""; coordinator.resendCode() },
                modifier = Modifier.fillMaxWidth(),
                enabled = isResendAllowed && !isLoading
            )

            // Verify is enabled only when the typed length equals codeSize exactly, so 5 of 6
            // digits keeps it disabled. This button and the code input's completion both call
            // verifyCode.
            Spacer(Modifier.height(DiditDimensions.spacingSM))

            // Verify button (primary)
            PrimaryButton(
                text = stringResource(R.string.email_verify),
                onClick = { coordinator.verifyCode(code = otpCode) },
                modifier = Modifier.fillMaxWidth(),
                enabled = otpCode.length == codeSize && !isLoading,
                loading = isLoading
            )
        }

        // Fixed gaps keep the action buttons apart from the footer and the footer apart from the
        // bottom edge.
        Spacer(Modifier.height(DiditDimensions.spacingXL))

        // Powered by
        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(DiditDimensions.spacingLG))
    }
}
