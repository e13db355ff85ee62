/*
 * Drives the phone verification step as a two-stage Compose screen: first the user picks a country
 * and channel and enters a number, then enters the one-time code sent to it. Nearly all state
 * lives in PhoneCoordinator flows that are collected here, and showOTPInput decides which stage is
 * drawn. User actions go straight back into coordinator methods such as sendCode, verifyCode,
 * resendCode and goBackToInput. The view itself keeps only the typed code and two dialog flags, so
 * it must clear the code on every path that leaves or restarts code entry. Sandbox sessions get
 * hint notes and skip SMS consent autofill.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.phone.PhoneCoordinator
import me.didit.sdk.features.phone.SmsUserConsentEffect
import me.didit.sdk.features.phone.components.ChannelSelector
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.features.poa.ui.InfoNote
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentFeatureIndex is passed to the header plus one, so index 0 is shown as step 1 of
 * totalFeatures. onClose is optional and only handed through to the header, while onBack is used
 * only in the number stage.
 */
@Composable
internal fun PhoneVerificationView(
    coordinator: PhoneCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    // Each collectAsState subscribes to a coordinator flow, so a new value from the coordinator
    // recomposes this screen. The view never writes these values directly.
    val phoneNumber by coordinator.phoneNumber.collectAsState()
    val countryCode by coordinator.countryCallingCode.collectAsState()
    val countryAlpha2 by coordinator.countryAlpha2Code.collectAsState()
    val selectedChannel by coordinator.selectedChannel.collectAsState()
    val availableChannels by coordinator.availableChannels.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    val sendAttempt by coordinator.sendAttempt.collectAsState()
    val isSending by coordinator.isSendingCode.collectAsState()
    val isVerifying by coordinator.isVerifyingCode.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val countdown by coordinator.countdown.collectAsState()
    val canResend by coordinator.canResend.collectAsState()
    val isPhonePreFilled by coordinator.isPhonePreFilled.collectAsState()
    


    // The typed code is held here and not in the coordinator. Every action that leaves or restarts
    // code entry therefore resets it by hand: error dismissal, header back, the edit button and
    // resend. Without that, a rejected or stale code would stay in the boxes.
    var otpCode by remember { mutableStateOf("") }
    var showCountryPicker by remember { mutableStateOf(false) }
    var showChannelSelector by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember has no keys, so the session step data is read once while this composable stays in
    // the composition. isSandbox is false when the data is null or its flag is not exactly true.
    val sessionStepData = remember { DiditSdk.getSessionStepData() }
    val isSandbox = sessionStepData?.isSandbox == true
    // The country list for the picker comes from the session restrictions only when
    // hasCountryRestrictions is true and allowedCountryCodes returns a non-null list. In every
    // other case, including missing session data, it falls back to the first element of each pair
    // from getAllCountriesWithCallingCodes.
    val allowedCountries = remember(sessionStepData) {
        val restrictions = sessionStepData?.phoneAllowedChannels
            ?.takeIf { it.hasCountryRestrictions }
        restrictions?.allowedCountryCodes()
            ?: CountryUtils.getAllCountriesWithCallingCodes().map { it.first }
    }

    // SMS User Consent — auto-fill OTP from incoming SMS
    if (!isSandbox && sendAttempt > 0 && selectedChannel == PhoneChannel.SMS) {
        // This runs only outside sandbox, after at least one send, and only on the SMS channel.
        // sendAttempt and codeSize are handed in. The callback only fills otpCode and does not
        // call verifyCode itself.
        SmsUserConsentEffect(sendAttempt, codeSize) { code ->
            otpCode = code
        }
    }

    
    // While the code is being entered, an error appears as a modal dialog. In the number stage the
    // same errorMessage appears as inline text instead. Both ways of closing the dialog wipe the
    // code and call dismissError, so the user retypes from empty.
    if (errorMessage != null && showOTPInput) {
        SdkAlertDialog(
            onDismissRequest = { otpCode = ""; coordinator.dismissError() },
            confirmButton = {
                TextButton(onClick = { otpCode = ""; coordinator.dismissError() }) {
                    Text(stringResource(R.string.common_ok))
                }
            },
            title = {
                Text(stringResource(R.string.verification_error_title), color = ThemeManager.primary)
            },
            text = {
                Text(text = errorMessage ?: "")
            }
        )
    }

    
    // onSelect updates the coordinator but does not clear showCountryPicker. The picker leaves the
    // screen only when its onDismiss runs.
    if (showCountryPicker) {
        PhoneCountryPicker(
            allowedCountryCodes = allowedCountries,
            selectedAlpha2 = countryAlpha2,
            onSelect = { coordinator.selectCountry(it) },
            onDismiss = { showCountryPicker = false }
        )
    }

    
    // As with the country picker, choosing a channel does not close the selector by itself. Only
    // onDismiss resets showChannelSelector.
    if (showChannelSelector) {
        ChannelSelector(
            channels = availableChannels,
            selectedChannel = selectedChannel,
            onSelect = { coordinator.selectChannel(it) },
            onDismiss = { showChannelSelector = false }
        )
    }

    // imePadding is applied before verticalScroll, so the soft keyboard shrinks the scrollable
    // area rather than covering the fields.
    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .padding(horizontal = DiditDimensions.spacingXL)
            .verticalScroll(rememberScrollState())
    ) {
        // While the code is being entered the back arrow returns to the number; before that it is the caller's onBack
        FeatureStepsHeader(
            currentFeatureIndex + 1,
            totalFeatures,
            if (showOTPInput) { { coordinator.goBackToInput(); otpCode = "" } } else onBack,
            onClose
        )

        // Title
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        Text(
            text = stringResource(R.string.phone_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // In the code stage, codeSize is passed as a format argument of the description string, so
        // the text follows the length the coordinator reports.
        Text(
            text = if (showOTPInput)
                stringResource(R.string.phone_description_enter_code, codeSize)
            else
                stringResource(R.string.phone_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // This is the number-entry stage. It is shown until the coordinator sets showOTPInput,
        // which the send-code flow is expected to trigger.
        if (!showOTPInput) {
            // Phone input row
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.Top
            ) {
                // Country code button
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
                        .clickable(enabled = !isSending && !isPhonePreFilled) {
                            // The country button is disabled while a send is in flight or when the
                            // number was pre-filled, so a pre-filled number's country cannot be
                            // changed here.
                            showCountryPicker = true
                        }
                        .padding(horizontal = DiditDimensions.spacingLG),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The flag view takes the alpha-2 code in lower case, for example "GB" becomes
                    // "gb".
                    RemoteFlagView(
                        countryCode = countryAlpha2.lowercase(),
                        modifier = Modifier.size(24.dp)
                    )
                    // The stored calling code is shown with a leading plus, so a value of 44
                    // displays as +44.
                    Text(
                        text = "+$countryCode",
                        color = ThemeManager.pillText,
                        style = DiditTypography.body
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "Select country",
                        modifier = Modifier.size(17.dp),
                        tint = ThemeManager.pillText
                    )
                }

                // Phone number field
                OutlinedTextField(
                    value = phoneNumber,
                    onValueChange = { coordinator.updatePhoneNumber(it) },
                    modifier = Modifier.weight(1f),
                    enabled = !isSending && !isPhonePreFilled,
                    placeholder = {
                        Text(
                            stringResource(R.string.phone_placeholder),
                            color = ThemeManager.secondary
                        )
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            coordinator.sendCode()
                        }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ThemeManager.pillText,
                        unfocusedTextColor = ThemeManager.pillText,
                        disabledTextColor = ThemeManager.pillText.copy(alpha = 0.5f),
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        disabledContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.button1,
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2,
                        disabledBorderColor = ThemeManager.surface2
                    )
                )
            }

            // Sandbox hint
            if (isSandbox) {
                // In sandbox the phone number value is not checked for real, and this note says
                // so.
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                InfoNote(
                    text = stringResource(R.string.sandbox_any_value_phone)
                )
            }

            // Error message for phone input
            if (errorMessage != null && !showOTPInput) {
                // The inline error uses a fixed red color rather than a theme color, so it looks
                // the same in every theme.
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = errorMessage ?: "",
                    color = Color(0xFFE53E3E),
                    style = DiditTypography.smallCaption
                )
            }
        } else {
            // Phone display with edit
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(ThemeManager.surface2, RoundedCornerShape(DiditDimensions.radiusPanel))
                    .padding(horizontal = DiditDimensions.spacingSM),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_feature_phone),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ThemeManager.secondary
                )
                // formatPhoneForDisplay is called on each recomposition of this row. This is the
                // read-only summary of the number the code was sent to.
                Text(
                    text = coordinator.formatPhoneForDisplay(),
                    style = DiditTypography.bodyMedium,
                    color = ThemeManager.secondary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The edit button does the same as the header back arrow in this stage: it returns
                // to number entry and clears the typed code.
                IconButton(
                    onClick = { coordinator.goBackToInput(); otpCode = "" },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Edit phone number",
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.secondary
                    )
                }
            }

            // SMS autofill is offered only on the SMS channel. onCodeComplete skips
            // verifyCode while a verification is already running, so a completed code is not
            // submitted a second time.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // OTP Code input
            OTPCodeInput(
                code = otpCode,
                onCodeChange = { otpCode = it },
                codeLength = codeSize,
                onCodeComplete = { code -> if (!isVerifying) coordinator.verifyCode(code) },
                smsAutofill = selectedChannel == PhoneChannel.SMS,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            // Sandbox OTP hint
            if (isSandbox) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                InfoNote(
                    text = stringResource(R.string.sandbox_any_value_phone_code),
                    alignLeft = true
                )
            }
        }

        // This spacer takes whatever height is left, pushing the footer buttons below the stage
        // content.
        Spacer(modifier = Modifier.weight(1f))

        // Footer
        ButtonSeparator(thickness = DiditDimensions.spacingXL)
        // The footer depends on the stage. For code entry, Resend shows formattedCountdown until
        // canResend turns true, is disabled while verifying, and clears the typed code when
        // pressed.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Sending needs a valid number, no send in flight, and a countdown at or below zero. The
        // button is enabled from this, and only its alpha dims it, because the disabled colors
        // equal the enabled ones.
        if (!showOTPInput) {
            // Send code button
            val canSend = coordinator.isValidPhone() && !isSending && countdown <= 0
            // Label priority is sending first, then countdown, then the plain label. With
            // countdown 30 and no send in flight, the send-in text shows the channel name and
            // formattedCountdown.
            val sendButtonText = when {
                isSending -> stringResource(R.string.phone_sending_code)
                countdown > 0 -> stringResource(R.string.phone_send_code_in, selectedChannel.displayName, coordinator.formattedCountdown())
                else -> stringResource(R.string.phone_send_code, selectedChannel.displayName)
            }
            Button(
                onClick = { coordinator.sendCode() },
                modifier = Modifier.fillMaxWidth().height(DiditDimensions.buttonHeight).alpha(if (canSend) 1f else 0.5f),
                enabled = canSend && !isSending,
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeManager.button1,
                    contentColor = ThemeManager.buttonText1,
                    disabledContainerColor = ThemeManager.button1,
                    disabledContentColor = ThemeManager.buttonText1
                )
            ) {
                Text(text = sendButtonText)
            }

            // Channel selector button
            if (availableChannels.size > 1) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // The icon shows the first channel that differs from the selected one. For [SMS,
                // WHATSAPP] with SMS selected, it shows WHATSAPP. The first() fallback only runs
                // when every entry equals the selection. Since this branch needs more than one
                // channel, that fallback cannot fail on an empty list.
                val otherChannel = availableChannels.firstOrNull { it != selectedChannel }
                    ?: availableChannels.first()
                // Opening the channel selector also requires that no error is showing. A failed
                // send therefore blocks switching channels until the coordinator clears
                // errorMessage.
                SecondaryButton(
                    text = stringResource(R.string.phone_choose_another_method),
                    onClick = { showChannelSelector = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = coordinator.isValidPhone() && !isSending && errorMessage == null,
                    leadingIcon = { AlternateChannelIcon(otherChannel) },
                )
            }
        } else {
            // Resend button
            SecondaryButton(
                text = if (canResend) stringResource(R.string.phone_resend)
                else stringResource(R.string.phone_resend_in, coordinator.formattedCountdown()),
                onClick = { coordinator.resendCode(); otpCode = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = canResend && !isVerifying
            )

            // The Verify button below submits the typed code. It is enabled only when the code
            // length equals codeSize exactly, for example six characters when codeSize is 6, and
            // no verification is running. It shows a loading state while isVerifying is true.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // Verify button
            PrimaryButton(
                text = stringResource(R.string.phone_verify),
                onClick = { coordinator.verifyCode(otpCode) },
                modifier = Modifier.fillMaxWidth(),
                enabled = otpCode.length == codeSize && !isVerifying,
                loading = isVerifying
            )
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        // The branding row sits after the footer in both stages, with fixed spacing above and
        // below it.
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
    }
}
