/*
 * Shows the account's identity-verification state from KycViewModel and the actions that state
 * allows. While the user is signed in, a resume observer and a refresh loop keep the state
 * current. When the model's state carries a session token, the screen hands it to DiditSdk, and
 * the SDK's result goes back to the model and the caller. The list is built from the same state.
 * Signed-out users get only a sign-in prompt. Otherwise the screen picks between the address form
 * and the start button, depending on status, provider availability and whether an address is still
 * needed.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.account.KycViewModel
import com.brilelia.nativeapp.feature.account.nativeKycConfiguration
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult

/**
 * Identity verification: the account's KYC status, the residential address the exchange asks for
 * first, and the verification SDK started with the session token the exchange hands out
 * (MainActivity opens the SDK's screens once it is ready). The status is read again on each resume
 * and every 10 seconds while shown.
 */
@Composable
fun ConnectedKycScreen(
    kycModel: KycViewModel,
    isAuthenticated: Boolean,
    onBack: () -> Unit,
    onOpenAuth: () -> Unit,
    onRefresh: () -> Unit,
    country: String?,
) {
    val state by kycModel.state.collectAsStateWithLifecycle()
    val parts = ComposableSingletons.ConnectedKycScreen
    // Saveable, so a partly typed address survives recreation. It is kept only on this screen
    // until the save button passes it to kycModel.address.
    var address by rememberSaveable { mutableStateOf("") }
    val owner = LocalLifecycleOwner.current
    // Both effects exist only while signed in. If isAuthenticated turns false, they leave
    // composition: the observer effect is disposed and the loop's coroutine is cancelled.
    if (isAuthenticated) {
        DisposableEffect(owner, kycModel) {
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) kycModel.refresh() }
            owner.lifecycle.addObserver(observer)
            // The value returned here is the effect's disposal result, built from the same owner
            // and observer that were just added.
            KycObserverDisposable(owner, observer)
        }
        LaunchedEffect(kycModel) { KycRefreshLoop(kycModel).run() }
    }
    // The token is handed to the SDK once; the result re-reads the status and the account.
    val token = state.sessionToken
    // Keyed on the token, so recomposing with the same token does nothing. A different non-null
    // token launches the SDK again.
    LaunchedEffect(token) {
        if (token == null) return@LaunchedEffect
        kycModel.nativeLaunched()
        DiditSdk.startVerification(token, nativeKycConfiguration()) { result ->
            kycModel.nativeFinished((result as? VerificationResult.Failed)?.error?.message)
            onRefresh()
        }
    }
    LazyColumn(Modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        detailHeading("Identity verification", country?.let { "Country of residence: $it" }, onBack = onBack)
        if (!isAuthenticated) {
            item { StatusNote("Sign in to verify your identity.") }
            item { Button(onClick = onOpenAuth, content = parts.signInButtonText) }
            // Ends the builder early, so none of the items below are added for a signed-out user.
            return@LazyColumn
        }
        item(content = parts.idRequirementsText)
        if (state.busy) item(content = parts.loadingProgress)
        item {
            StatusNote(
                when (state.status) {
                    1 -> "Your identity is verified."
                    0 -> "Your verification is under review."
                    // A blank reason is filtered out before joining. A reason of "" shows just
                    // "Your verification was not approved." and a reason of "Blurry photo" is
                    // appended after a space.
                    2 -> listOf("Your verification was not approved.", state.reason).filter { it.isNotBlank() }.joinToString(" ")
                    else -> "Your identity is not verified yet."
                },
                state.status == 2,
            )
        }
        if (!state.providerAvailable) item(content = parts.unavailableNote)
        if (state.reviewRequired) item(content = parts.manualReviewNote)
        if (state.requiresStepUp) item(content = parts.additionalChecksNote)
        state.message?.let { item { StatusNote(it, true) } }
        state.error?.let { item { StatusNote(it, true) } }
        // Starting is possible from status 3, or from status 2 only when recoveryAllowed is set,
        // and in both cases only while the provider is available. For example, status 2 without
        // recoveryAllowed shows no start control.
        val canStart = state.providerAvailable && (state.status == 3 || (state.status == 2 && state.recoveryAllowed))
        // When an address is still required, the address form replaces the start button until the
        // model reports it submitted.
        if (canStart && state.requiresAddress && !state.addressSubmitted) {
            item {
                OutlinedTextField(address, { address = it.take(500) }, Modifier.fillMaxWidth(), label = parts.residentialAddressLabel)
            }
            item { Button(onClick = { kycModel.address(address) }, enabled = !state.busy, content = parts.saveAddressButtonText) }
        } else if (canStart) {
            item {
                // The clock is read only when this item recomposes. Reaching retryAt does not by
                // itself re-enable the button; some later state change has to redraw it.
                Button(onClick = kycModel::start, enabled = !state.busy && state.retryAt <= System.currentTimeMillis()) {
                    Text(if (state.status == 2) "Verify again" else "Verify identity")
                }
            }
        }
        item { JourneyActions(onRefresh = kycModel::refresh, busy = state.busy) }
    }
}
