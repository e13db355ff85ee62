package me.didit.sdk.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.core.localization.CopyOverrideResources
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.ui.theme.SyncSystemBarIconAppearance
import java.util.Locale

/**
 * Thin Activity wrapper that hosts [VerificationFlow].
 *
 * This Activity:
 * 1. Wraps the base context with the configured locale (via attachBaseContext)
 *    so that `context.getString()` resolves the correct `values-<lang>/` resource.
 * 2. Enables edge-to-edge rendering
 * 3. Invokes [VerificationFlow] once data is stashed in [DiditSdk]
 * 4. Completes the verification via [DiditSdk.completeVerification]
 *
 * If the Activity is ever created without `sessionStepData` being set
 * (e.g., after process death), it completes immediately with
 * `VerificationResult.Failed(VerificationError.NotInitialized)`.
 */
class VerificationActivity : ComponentActivity() {

    /**
     * Wraps the base context so per-language resources resolve through the
     * Android resources system (`values-<lang>/strings.xml`).
     * Uses the configured language locale, or the device locale when none
     * is configured.
     *
     * Also wraps with [CopyOverrideResources] so per-integrator copy overrides
     * are applied.
     */
    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so the language is fixed for this Activity instance;
        // configuration read here comes from DiditSdk before any session data is checked.
        val sdkLanguageLocale = DiditSdk.configuration?.languageLocale
            ?: SupportedLanguage.fromDeviceLocale()
        val locale = parseLocale(sdkLanguageLocale.androidResourceCode)
        val config = newBase.resources.configuration
        config.setLocale(locale)
        val localizedContext = newBase.createConfigurationContext(config)
        // The localized context is wrapped, not the raw base, so copy overrides sit on top of the
        // per-language resources.
        super.attachBaseContext(CopyOverrideResources.wrap(localizedContext))
    }

    /**
     * A code such as "pt-BR" becomes Locale("pt", "BR"); a code without a hyphen gives a
     * language-only locale, and any part after the second is ignored.
     */
    private fun parseLocale(code: String): Locale = if (code.contains("-")) {
        val parts = code.split("-")
        Locale(parts[0], parts[1])
    } else {
        Locale(code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no data was stashed before creation (e.g., after process death),
        // end the flow with an error rather than crashing on missing state.
        val data = DiditSdk.getSessionStepData()
        if (data == null) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[VerificationActivity] Recreated without session state (process death) - ending flow")
            }
            // The caller still receives a result on this path, even though no UI is ever shown.
            DiditSdk.completeVerification(VerificationResult.Failed(VerificationError.NotInitialized, null))
            finish()
            return
        }

        // This reflects the locale applied in attachBaseContext, not necessarily the device
        // locale.
        val locale = resources.configuration.locales[0]
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[VerificationActivity] onCreate with locale: $locale")
        }

        // Called before setContent so the flow is laid out edge-to-edge from its first frame.
        enableEdgeToEdge()

        // Registers a back callback that starts disabled, so system back
        // handling is left unchanged while it stays disabled.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // No-op.
            }
        })

        setContent {
            // Match the status/navigation bar icon contrast to this
            // Activity's content.
            SyncSystemBarIconAppearance(window)
            // The result is reported before finish(), so the caller has it by the time the
            // Activity closes.
            VerificationFlow(
                onComplete = { result ->
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[VerificationActivity] Flow completed: $result")
                    }
                    DiditSdk.completeVerification(result)
                    finish()
                },
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clear per-integrator copy overrides when the Activity finishes, not on recreation.
        if (isFinishing) {
            CopyOverrides.clear()
        }
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[VerificationActivity] onDestroy")
        }
    }
}
