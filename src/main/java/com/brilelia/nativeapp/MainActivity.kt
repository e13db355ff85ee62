/*
 * Hosts the Compose UI and passes it the latest deep-link URI and a shared NativeIdentityClient.
 * Activity results are forwarded to that client, and lifecycle and touch events are recorded as
 * session activity. It also collects DiditSdk state for the activity's lifetime, so a Ready state
 * opens verification.
 */
package com.brilelia.nativeapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.account.LocalNativeIdentityClient
import com.brilelia.nativeapp.feature.account.NativeIdentityClient
import com.brilelia.nativeapp.ui.GabbarApp
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk

class MainActivity : ComponentActivity() {
    private val nativeIdentity by lazy { NativeIdentityClient(this) }
    private val sessions by lazy { SessionRepository.get(this) }
    /**
     * Compose state: assigning a URI from onCreate or onNewIntent recomposes GabbarApp with the
     * new value.
     */
    private var callback by mutableStateOf<Uri?>(null)

    @Deprecated("Facebook SDK result bridge")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded regardless of request code, leaving the client to filter.
        nativeIdentity.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // Resume and pause pass true, while ordinary touches use recordActivity's default
        // argument.
        sessions.recordActivity(true)
    }

    override fun onPause() {
        sessions.recordActivity(true)
        super.onPause()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        sessions.recordActivity()
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy, while the activity is still intact.
        nativeIdentity.dispose()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent replaces the URI, and an intent without data resets it to null.
        callback = intent.data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callback = intent.data
        // Collection continues until lifecycleScope is cancelled on destroy.
        lifecycleScope.launch {
            DiditSdk.state.collect(DiditStateCollector(this@MainActivity))
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.dark(0),
        )
        setContent {
            CompositionLocalProvider(LocalNativeIdentityClient provides nativeIdentity) {
                GabbarApp(authCallback = callback)
            }
        }
    }
}
