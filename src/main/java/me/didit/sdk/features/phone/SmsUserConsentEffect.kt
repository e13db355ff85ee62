package me.didit.sdk.features.phone

import androidx.compose.runtime.Composable

/**
 * Stand-in for SMS code autofill. On a phone this is the SMS User Consent device service, which
 * this build does not carry: no message is ever offered, so the user types the code.
 */
@Composable
internal fun SmsUserConsentEffect(sendAttempt: Int, codeSize: Int, onCodeReceived: (String) -> Unit) = Unit
