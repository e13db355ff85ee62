/*
 * Shows a full-screen dialog that fetches one policy's "data" object by slug and renders it. A
 * LaunchedEffect writes either the loaded document or a failure flag into composition state. The
 * body reads those two values to choose between a progress bar, an error with retry, and the
 * article list.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.spot.SpotApi

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Fetch-on-open legal documents from mobile v2. */
@Composable
internal fun NativePolicyDialog(slug: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on slug, so all three values reset when another policy is opened and stale content
    // never shows.
    var document by remember(slug) { mutableStateOf<JSONObject?>(null) }
    var failed by remember(slug) { mutableStateOf(false) }
    var retry by remember(slug) { mutableIntStateOf(0) }
    // Re-runs the fetch whenever the slug changes or the user taps retry.
    LaunchedEffect(slug, retry) {
        // Clearing the flag first brings the progress bar back during a retry, because document is
        // still null then.
        failed = false
        try {
            // An unknown slug throws IllegalArgumentException before any request is made, and the
            // generic catch turns it into the error state.
            require(slug in setOf("terms", "privacy", "fees"))
            val api = SpotApi(SessionRepository.get(context).store)
            // A response without a "data" object throws a JSONException, which also ends up in the
            // error state.
            document = api.request("../v2/mobile/content/policies/$slug").getJSONObject("data")
        } catch (error: CancellationException) {
            // Cancellation happens when the slug or retry key changes or the dialog leaves
            // composition, and rethrowing keeps that from showing as a failure.
            throw error
        } catch (_: Exception) {
            failed = true
        }
    }
    // Turning off the platform default width lets the Surface below fill the whole screen, padded
    // only by the safe-drawing insets.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Column {
                TextButton(onClick = onClose, Modifier.padding(12.dp)) { Text("Close") }
                if (document == null && !failed) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (failed) {
                    Text("Could not load this policy. Please retry.", Modifier.padding(24.dp))
                    // Incrementing retry changes a key of the LaunchedEffect, which restarts the
                    // fetch.
                    TextButton(onClick = { retry++ }) { Text("Retry") }
                }
                LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    document?.let { policyArticle(it) }
                }
            }
        }
    }
}
