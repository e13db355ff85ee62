package com.brilelia.nativeapp.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.account.AppAccess
import com.brilelia.nativeapp.feature.account.AppAccessViewModel
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish
import com.brilelia.nativeapp.ui.design.GlassHost
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.gold

@Composable
fun GabbarApp(repository: SessionRepository) {
    // Null when the context is not an Activity; closing then does nothing and referral capture
    // receives null.
    val activity = LocalContext.current as? Activity
    val model: AuthViewModel = viewModel()
    val appAccessModel: AppAccessViewModel = viewModel()
    // Keyed on Unit, so the launch intent's data is captured once while this composable stays in
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        ReferralLinkStore.capture(activity?.intent?.data)
    }
    val referralUri by ReferralLinkStore.uri.collectAsState()
    val session by model.session.collectAsState()
    val appAccess by appAccessModel.state.collectAsState()
    val error by model.error.collectAsState()
    val expiryNotice by repository.expiryNotice.collectAsState()

    GlassHost(false, false, 0, GlassFinish.Balanced, GlassBackdrop.Gold, false) {
        Box(
            Modifier
                .fillMaxSize()
                .background(canvas),
            contentAlignment = Alignment.TopStart,
        ) {
            // A non-null session swaps the auth screen for the access check, which keeps waiting
            // until the check reports Unavailable.
            if (session == null) {
                // Only a referral URI whose host is exactly "onboarding" opens the screen as a
                // referral; a null or any other URI gives the generic entry.
                NativeAuthScreen(
                    model,
                    onClose = { activity?.finish() },
                    onBiometricLogin = { appAccessModel.verify() },
                    entryReason = if (referralUri?.host == "onboarding") {
                        AuthEntryReason.Referral
                    } else {
                        AuthEntryReason.Generic
                    },
                )
            } else {
                // Safe-drawing insets keep the status text and buttons clear of system bars and
                // cutouts.
                Column(
                    Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("GABBAR", color = gold, style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(24.dp))
                    // Anything other than an unavailable result keeps showing the progress state.
                    val unavailable = appAccess as? AppAccess.Unavailable
                    if (unavailable == null) {
                        CircularProgressIndicator()
                        Text("Verifying your account…", Modifier.padding(16.dp))
                    } else {
                        Text(unavailable.message)
                        Button(
                            onClick = appAccessModel::retry,
                            modifier = Modifier.padding(top = 16.dp),
                        ) { Text("Retry") }
                        TextButton(onClick = appAccessModel::loginAgain) { Text("Login again") }
                    }
                }
            }
        }
    }

    // The dialog is declared outside GlassHost, so it overlays whichever screen is showing.
    // Dismissing it only clears the notice. The Login button first switches the auth model to
    // "Login" mode, then clears the notice. The body shows the auth model's current error.
    if (expiryNotice != null) {
        AlertDialog(
            onDismissRequest = repository::dismissExpiryNotice,
            confirmButton = {
                TextButton(onClick = {
                    model.mode("Login")
                    repository.dismissExpiryNotice()
                }) { Text("Login") }
            },
            title = { Text("Session expired") },
            text = { Text(error ?: "") },
        )
    }
}
