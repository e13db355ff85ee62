package com.brilelia.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.account.AppAccess
import com.brilelia.nativeapp.feature.account.AppAccessViewModel
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme

// The top-level app entry point wires the view models, the stored session and the sign-in
// flow together, and chooses which screen to show.
@Composable
fun GabbarApp(authCallback: Uri? = null) {
    val appAccessModel: AppAccessViewModel = viewModel()
    val authModel: AuthViewModel = viewModel()
    val appAccessState by appAccessModel.state.collectAsStateWithLifecycle()
    val authState by authModel.state.collectAsStateWithLifecycle()
    val sessions = SessionRepository.get(LocalContext.current)
    val session by sessions.session.collectAsStateWithLifecycle()
    val expiryNotice by sessions.expiryNotice.collectAsStateWithLifecycle()
    LaunchedEffect(expiryNotice) { if (expiryNotice != null) authModel.mode("Login") }
    // Keyed on the token, so a cleared session after a completed sign-in sends the flow back to
    // Login.
    LaunchedEffect(session?.token) {
        if (session == null && authModel.state.value.step == "complete") authModel.mode("Login")
    }
    LaunchedEffect(authCallback) {
        // Only a signed-out user with a matching scheme, host and path starts registration. A
        // missing "ref" becomes an empty string.
        if (session == null && authCallback?.scheme == "com.brilelia.nativeapp" &&
            authCallback.host == "onboarding" && authCallback.path == "/register") {
            authModel.registrationLink(authCallback.getQueryParameter("ref").orEmpty())
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-check app access every time the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) appAccessModel.verify()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops duplicate verify() calls when the lifecycle owner
        // changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val activity = LocalActivity.current
    val current = session
    val grantedToken = (appAccessState as? AppAccess.Granted)?.token
    // Signed-in content appears only when access was granted for this exact session token, so a
    // stale grant from an earlier token keeps the signed-out flow. Keying on userId discards
    // remembered state when the user changes.
    if (current != null && grantedToken == current.token) key(current.userId) { AuthenticatedExchangeApp(uri = null, needsKyc = authState.needsKyc) } else {
        GabbarTheme { signedOutContent(authModel, activity, appAccessModel, authCallback, session, appAccessState) }
    }

    // Shown only while no session exists and an expiry notice is pending.
    if (session == null && expiryNotice != null) GabbarTheme { expiredContent(sessions, authModel, expiryNotice) }
}
