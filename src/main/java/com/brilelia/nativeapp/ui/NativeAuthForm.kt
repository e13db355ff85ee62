/*
 * Renders the account entry flow, from the first credentials screen to a completed session.
 * NativeAuthScreen reads the view model's state flow and passes the latest value to
 * NativeAuthFlow, while NativeAuthForm draws the branch chosen by that state's socialStep, passkey
 * prompt, step and mode. Field text is held in local saveable state and reaches the model only
 * through button callbacks such as submit, sendIdentityCode, verifyIdentityCode or
 * startNativeIdentity; the model replies by changing state, which picks the next branch. Back
 * presses ask model.back first. A country dialog and a security challenge are drawn outside the
 * scrolling column and share the form's country state.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.account.LocalNativeIdentityClient
import com.brilelia.nativeapp.feature.account.NativeAuthState
import com.brilelia.nativeapp.feature.account.Region
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.localGlass
import com.brilelia.nativeapp.ui.design.muted
import java.util.Locale

/** Sign-in, registration and recovery, from the introduction to a completed session. */
@Composable
internal fun NativeAuthScreen(
    auth: AuthViewModel,
    onBack: () -> Unit,
    onSignedIn: () -> Unit,
    reason: AuthEntryReason = AuthEntryReason.Generic,
) {
    // Collection follows the lifecycle, so new states are only read while the screen is at least
    // started.
    val state by auth.state.collectAsStateWithLifecycle()
    NativeAuthFlow(auth, state, onBack, onSignedIn, reason)
}

// Picks a country from the list and closes it.
internal class NativeAuthFormCountryClick(
    private val item: String,
    private val country: MutableState<String>,
    private val countriesOpen: MutableState<Boolean>,
    private val countrySearch: MutableState<String>,
) : () -> Unit {
    /**
     * All three writes happen in one click, so the picker closes and a later reopening starts with
     * an empty search and the full list.
     */
    override fun invoke() {
        country.value = item
        countriesOpen.value = false
        countrySearch.value = ""
    }
}

/** The form of the current mode and step; back unwinds the model's steps before leaving. */
@Composable
internal fun NativeAuthForm(model: AuthViewModel, state: NativeAuthState, onBack: () -> Unit, onComplete: () -> Unit) {
    // The helper objects are remembered against the client or model they wrap, so a different
    // client or model builds fresh ones instead of reusing stale ones.
    val identityClient = LocalNativeIdentityClient.current
    val quickAuth = remember(identityClient) { NativeAuthFormQuickAuth(identityClient) }
    val passkeyAuth = remember(identityClient) { NativeAuthFormCredential(identityClient) }
    val resend = remember(model) { NativeAuthFormResend(model) }
    val cancel = remember(model) { NativeAuthFormCancel(model) }
    // Saveable fields keep their text across configuration changes, so a rotation mid-flow does
    // not wipe what was typed.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // The initial value is read only on first composition; later linked referrals arrive through
    // the effect further down.
    var referral by rememberSaveable { mutableStateOf(state.linkedReferral) }
    var code by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmNew by rememberSaveable { mutableStateOf("") }
    // Only the chosen country is saveable; the open flags and the search use plain remember, so
    // recreation closes both pickers and clears the search.
    val country = rememberSaveable { mutableStateOf("IN") }
    val countriesOpen = remember { mutableStateOf(false) }
    val countrySearch = remember { mutableStateOf("") }
    val identityCountries = remember { mutableStateOf(false) }
    // A new step starts with an empty code; a completed session hands over to the caller.
    LaunchedEffect(state.step, state.socialStep) {
        code = ""
        // The effect re-runs only when a key changes, so onComplete fires once per arrival at
        // "complete" rather than on every recomposition.
        if (state.step == "complete") onComplete()
    }
    // A blank linked referral is ignored, so it never clears a code the user typed.
    LaunchedEffect(state.linkedReferral) { if (state.linkedReferral.isNotBlank()) referral = state.linkedReferral }
    // model.back() returning true means it stepped back inside the flow; only a false result
    // leaves the screen, and the same lambda serves the system back gesture and the bar's button.
    val leave = { if (!model.back()) onBack() }
    BackHandler(onBack = leave)
    // Every field is passed on every submit whatever the current step; this composable does not
    // choose among them.
    val submit = { model.submit(email, password, name, phone, code, newPassword, country.value, referral, confirm, confirmNew) }
    val register = state.mode == "Register"
    // Branch order decides the title: a social step wins over everything, and steps win over
    // modes, so step "code" in mode "Register" shows "Enter the verification code".
    val title = when {
        state.socialStep != null -> "Verify your account"
        state.step == "reset-password" -> "Choose a new password"
        state.step == "code" || state.step == "mobile-code" -> "Enter the verification code"
        state.mode == "Recover" -> "Reset your password"
        register -> "Create your account"
        else -> "Welcome back"
    }
    AuthLivingBackground(reducedMotion = localGlass.current.reduceMotion) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The close style is asked for only on the first credentials screen outside recovery;
            // every other step shows the plain back control.
            AuthBrandBar(onBack = leave, close = state.step == "credentials" && state.mode != "Recover")
            AuthFormDecoration(authHeroStage(state.step, register), visible = true, compact = register)
            Text(title, color = ink, style = MaterialTheme.typography.headlineSmall)
            // The mode switch and the provider buttons appear only on the first credentials screen
            // with no social step and no passkey email prompt.
            val choosing = state.step == "credentials" && state.mode != "Recover" && state.socialStep == null && !state.passkeyEmailRequested
            if (choosing) AuthSegmentedSwitch(state.mode, model::mode)
            state.message?.let { StatusNote(it) }
            state.error?.let { StatusNote(it, error = true) }
            when {
                // The social step is checked before the passkey prompt and the steps, so an open
                // social verification hides every other form.
                state.socialStep != null -> {
                    // Email and mobile steps send a code first; a TOTP step only takes the code.
                    if (state.socialStep != "totp") {
                        // A mobile step binds the identity field to phone and adds the country
                        // picker; any other non-TOTP step binds it to email.
                        val mobile = state.socialStep == "mobile"
                        if (mobile) {
                            // The number's country, picked from the supported ones.
                            OutlinedButton(onClick = { identityCountries.value = !identityCountries.value }, modifier = Modifier.fillMaxWidth()) {
                                with(NativeIdentityCountryLabel(country.value)) { Content() }
                            }
                            if (identityCountries.value) {
                                // Only the first element of each Region.small pair is used here,
                                // as the ISO code.
                                val isos = Region.small.map { it.first }
                                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                                    items(isos.size, NativeIdentityItemKey({ it }, isos), NativeIdentityItemType({ null }, isos)) { index ->
                                        TextButton(onClick = NativeIdentityCountryPick(isos[index], country, identityCountries)) {
                                            with(NativeIdentityCountryLabel(isos[index])) { Content() }
                                        }
                                    }
                                }
                            }
                        }
                        // The value, the setter and the keyboard all switch together on the mobile
                        // flag, so the one field edits whichever identity the step needs.
                        AccountField(if (mobile) "Mobile number" else "Email", if (mobile) phone else email, { if (mobile) phone = it else email = it }, "auth-identity", if (mobile) KeyboardType.Phone else KeyboardType.Email)
                        // Sending is blocked while busy and while the countdown is above zero; the
                        // label shows the remaining seconds.
                        OutlinedButton(
                            onClick = { model.sendIdentityCode(state.socialStep, if (mobile) phone else email, country.value) },
                            enabled = !state.busy && state.waitSeconds == 0,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (state.waitSeconds > 0) "Resend in ${state.waitSeconds}s" else "Send code") }
                    }
                    // Non-digits are dropped and the result is cut to six, so pasting "12a34567"
                    // leaves "123456".
                    AccountField("Verification code", code, { code = it.filter(Char::isDigit).take(6) }, "auth-code", KeyboardType.Number)
                    // Social verification sends only the code, not the submit bundle.
                    AuthAction("Verify", !state.busy) { model.verifyIdentityCode(code) }
                    TextButton(onClick = cancel) { Text("Cancel") }
                }
                state.passkeyEmailRequested -> {
                    AccountField("Email", email, { email = it }, "auth-email", KeyboardType.Email)
                    // The passkey start uses the email typed here and the passkey helper as its
                    // callback.
                    PasskeyButton(
                        onClick = { model.startNativeIdentity("passkey", email, country.value, referral, passkeyAuth::invoke) },
                        enabled = !state.busy,
                    )
                    TextButton(onClick = model::dismissPasskeyEmail) { Text("Cancel") }
                }
                // Email and mobile code steps verify through submit, so the code travels with the
                // other fields.
                state.step == "code" || state.step == "mobile-code" -> {
                    AccountField("Verification code", code, { code = it.filter(Char::isDigit).take(6) }, "auth-code", KeyboardType.Number)
                    AuthAction("Verify", !state.busy, submit)
                    // Resend follows the same busy and countdown rule as the send button.
                    TextButton(onClick = resend, enabled = !state.busy && state.waitSeconds == 0) {
                        Text(if (state.waitSeconds > 0) "Resend in ${state.waitSeconds}s" else "Resend code")
                    }
                }
                state.step == "reset-password" -> {
                    AuthSecret("New password", newPassword, "auth-new-password") { newPassword = it }
                    PasswordStrengthMeter(newPassword)
                    AuthSecret("Confirm new password", confirmNew, "auth-confirm-new-password") { confirmNew = it }
                    AuthAction("Reset password", !state.busy, submit)
                }
                state.step == "password" -> {
                    AuthSecret("Password", password, "auth-password") { password = it }
                    AuthAction("Continue", !state.busy, submit)
                }
                else -> {
                    // The credentials form: registration adds name, country, phone, confirmation
                    // and referral; recovery shows only the email.
                    if (register) AccountField("Full name", name, { name = it }, "auth-name")
                    AccountField("Email", email, { email = it }, "auth-email", KeyboardType.Email)
                    if (register) {
                        OutlinedButton(onClick = { countriesOpen.value = true }, modifier = Modifier.fillMaxWidth().testTag("auth-country")) {
                            // The label is the country's name in the device locale plus the second
                            // element of its Region.small pair; first throws if the country code
                            // has no pair, so country must always hold a code from Region.small.
                            Text("${Locale.Builder().setRegion(country.value).build().displayCountry} (${Region.small.first { it.first == country.value }.second})")
                        }
                        AccountField("Mobile number", phone, { phone = it }, "auth-phone", KeyboardType.Phone)
                    }
                    // Recovery asks only for the email, so no password field is drawn.
                    if (state.mode != "Recover") AuthSecret("Password", password, "auth-password") { password = it }
                    if (register) {
                        PasswordStrengthMeter(password)
                        AuthSecret("Confirm password", confirm, "auth-confirm-password") { confirm = it }
                        AccountField("Referral code (optional)", referral, { referral = it }, "auth-referral")
                    }
                    val label = when (state.mode) { "Register" -> "Create account"; "Recover" -> "Send reset code"; else -> "Sign in" }
                    // The main button also waits for the countdown, so a resend cannot be
                    // submitted early.
                    AuthAction(label, !state.busy && state.waitSeconds == 0, submit)
                    // Switching to Recover keeps the typed email, since fields are local state and
                    // not tied to a mode.
                    if (state.mode == "Login") TextButton(onClick = { model.mode("Recover") }) { Text("Forgot password?") }
                    if (choosing) {
                        AuthOrDivider("or continue with")
                        AuthProviderButtons(
                            onGoogle = { model.startNativeIdentity("google", email, country.value, referral, quickAuth::invoke) },
                            onFacebook = { model.startNativeIdentity("facebook", email, country.value, referral, quickAuth::invoke) },
                            onPasskey = if (state.mode == "Login") model::requestPasskeyEmail else null,
                            enabled = !state.busy,
                        )
                    }
                }
            }
            AuthActionCompanion(rememberAuthCompanionReaction(state.step, state.busy))
        }
    }
    // The dialog is drawn outside the scrolling column so it overlays the whole screen.
    if (countriesOpen.value) {
        // Countries are listed by their name in the device language, filtered by the search.
        val items = Region.small.map { it.first }
            .filter { Locale.Builder().setRegion(it).build().displayCountry.contains(countrySearch.value.trim(), ignoreCase = true) }
            .sortedWith(NativeAuthFormCountryOrder())
        // The row helper is rebuilt with the filtered list on each recomposition, so indexes match
        // what the dialog shows.
        val rows = NativeAuthFormItem(items, country, countriesOpen, countrySearch)
        AlertDialog(
            onDismissRequest = { countriesOpen.value = false },
            confirmButton = { TextButton(onClick = { countriesOpen.value = false }) { Text("Close") } },
            title = { Text("Country") },
            text = {
                Column {
                    // Filtering trims the search and matches any part of the localized name
                    // without case, so " ind " matches both India and Indonesia in English.
                    AccountField("Search", countrySearch.value, { countrySearch.value = it })
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // Rows are keyed by country code, so filtering keeps each row's identity.
                        items(items.size, NativeAuthFormItemKey({ it }, items), NativeAuthFormItemType(NativeAuthFormNullKey, items)) { index ->
                            with(rows) { Content(index) }
                        }
                    }
                }
            },
        )
    }
    // The bot check opens for a request waiting on it and hands its token to the model.
    state.challengeAction?.let { action ->
        NativeSecurityChallenge(action, state.siteKey, model::challengeVerified, model::cancelChallenge)
    }
}

@Composable
internal fun AuthSecret(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    // Single-line input with masked characters and the password keyboard; the value is owned by
    // the caller and only changes through onChange.
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
private fun AuthAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    // Every action button carries the tag "auth-submit", and a disabled button switches its text
    // to the muted colour.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("auth-submit")) {
        Text(label, color = if (enabled) MaterialTheme.colorScheme.onPrimary else muted)
    }
}
