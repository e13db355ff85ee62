/*
 * Chooses whether the sign-in screen opens on a product introduction or goes straight to the
 * authentication form, and animates the form into view. authJourneyInProgress spots any state that
 * is partway through a flow. authStartsWithIntroduction uses it to pick the first screen.
 * NativeAuthFlow keeps that choice in saveable state and clears it once a journey starts or a
 * referral is linked. When the form shows, it fades and slides in.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.account.NativeAuthState
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.localGlass

/**
 * Any one condition is enough; for example, step "code" returns true even when busy is false.
 */
internal fun authJourneyInProgress(state: NativeAuthState): Boolean {
  return state.busy ||
    state.challengeAction != null ||
    state.nativeMethod != null ||
    state.socialStep != null ||
    state.passkeyEmailRequested ||
    state.mode == "Recover" ||
    state.step in setOf("password", "security", "code", "mobile", "mobile-code", "reset-password")
}

/**
 * All conditions must hold, so a pending wait (waitSeconds 5) or a leftover message keeps the
 * introduction hidden.
 */
internal fun authStartsWithIntroduction(reason: AuthEntryReason, state: NativeAuthState): Boolean {
  return reason == AuthEntryReason.Generic &&
    !authJourneyInProgress(state) &&
    state.step == "credentials" &&
    state.linkedReferral.isBlank() &&
    state.error == null &&
    state.message == null &&
    state.waitSeconds == 0
}

@Composable
internal fun NativeAuthFlow(
  model: AuthViewModel,
  state: NativeAuthState,
  onBack: () -> Unit,
  onComplete: () -> Unit,
  reason: AuthEntryReason
) {
  // State is read only for the initial value; keying on reason recomputes it when the entry reason
  // changes.
  var onboarding by rememberSaveable(reason) { mutableStateOf(authStartsWithIntroduction(reason, state)) }
  val reduceMotion = localGlass.current.reduceMotion
  val surfaceProgress = remember { Animatable(1f) }
  // Leaving onboarding snaps progress to 0, then animates it to 1 over 320 ms; reduced motion
  // keeps it at 1.
  LaunchedEffect(onboarding, reduceMotion) {
    if (reduceMotion || onboarding) {
      surfaceProgress.snapTo(1f)
    } else {
      surfaceProgress.snapTo(0f)
      surfaceProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(320, easing = FastOutSlowInEasing)
      )
    }
  }
  LaunchedEffect(
    state.step,
    state.linkedReferral,
    state.challengeAction,
    state.busy,
    state.mode,
    state.nativeMethod,
    state.socialStep,
    state.passkeyEmailRequested
  ) {
    // This only ever clears onboarding; error, message and waitSeconds are not keys, so they never
    // retrigger it.
    if (authJourneyInProgress(state) || state.linkedReferral.isNotBlank()) onboarding = false
  }
  if (onboarding) {
    // Setting the mode before leaving onboarding means the form opens already in that mode.
    val register = remember(model) { { model.mode("Register"); onboarding = false } }
    val login = remember(model) { { model.mode("Login"); onboarding = false } }
    ProductOnboarding(register, login, onBack)
  } else {
    Box(
      Modifier
        .fillMaxSize()
        .background(canvas)
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .graphicsLayer {
          alpha = surfaceProgress.value
          // At progress 0 the form is transparent and 12dp lower; at 0.5 it is half opaque and 6dp
          // lower.
          translationY = 12.dp.toPx() * (1f - surfaceProgress.value)
        }
    ) {
      // Back from the plain credentials step returns to the introduction instead of leaving.
      val continueFromCredentials = remember(reason, state, onBack) {
        {
          // Recover mode is excluded, so back there always calls onBack.
          if (reason == AuthEntryReason.Generic && state.mode != "Recover" && state.step == "credentials") {
            onboarding = true
          } else {
            onBack()
          }
        }
      }
      NativeAuthForm(model, state, continueFromCredentials, onComplete)
    }
  }
}
