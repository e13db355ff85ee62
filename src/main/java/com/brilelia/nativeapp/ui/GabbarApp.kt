package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val retryConnectionLabel: @Composable RowScope.() -> Unit = { Text("Retry connection") }

/**
 * The RowScope receiver fits button content slots; signInAgainLabel serves slots without a row
 * scope.
 */
private val signInAgainTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Sign in again") }

private val signInAgainLabel: @Composable () -> Unit = { Text("Sign in again") }

private val logInLabel: @Composable RowScope.() -> Unit = { Text("Log in") }
