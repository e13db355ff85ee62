package me.didit.sdk.features.sandbox

import android.util.Log
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

/**
 * Posts the user's chosen sandbox scenario to the session's sandbox-arm
 * endpoint. On success, write the new scenario back into [DiditSdk] so the
 * cached session step data reflects it immediately.
 */
internal object SandboxRepository {

    /**
     * Arms [scenario] on the current session, then refreshes
     * [DiditSdk.sessionStepData] so the SDK's view of the session matches
     * what the backend now reports. Returns `true` on success, `false` on
     * any failure; never throws.
     */
    suspend fun armScenario(scenario: String): Boolean {
        // A missing API service or session id fails before any network call, and nothing is logged
        // for it.
        val api = DiditSdk.getApiService() ?: return false
        val sid = DiditSdk.getSessionId() ?: return false
        try {
            val response = api.armSandboxScenario(
                ApiConfig.url(ApiConfig.Endpoints.sandboxArm(sid)),
                SandboxArmPayload(scenario),
            )
            // A non-2xx arm response returns false without touching cached step data.
            if (!response.isSuccessful) {
                if (SdkLogger.isEnabled) Log.w(TAG, "[SandboxRepository] Arm failed (${response.code()}) for scenario=$scenario")
                return false
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e(TAG, "[SandboxRepository] Failed to arm scenario '$scenario': ${e.message}")
            return false
        }

        // Mutate locally first so the next render reflects the new value
        // without waiting for the refresh round-trip.
        DiditSdk.getSessionStepData()?.let {
            // Skipped when no step data is cached yet; the refresh below may still fill it in.
            DiditSdk.updateSessionStepData(it.withUpdatedSandboxScenario(scenario))
        }

        // Then re-fetch the session step so the rest of the data is in sync.
        // Best-effort: if this fails, the local mutation above still keeps
        // the sandbox UI consistent.
        try {
            // Only a successful response with a body replaces the locally patched data. The method
            // returns true whatever the refresh outcome, because true reports the arm call only.
            val refresh = api.getSessionStep(DiditSdk.getLanguageCode())
            if (refresh.isSuccessful) {
                refresh.body()?.let { raw ->
                    DiditSdk.updateSessionStepData(SessionStepData.from(raw))
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.w(TAG, "[SandboxRepository] Refresh after arm failed: ${e.message}")
        }
        return true
    }

    private const val TAG = "DiditSDK"
}
