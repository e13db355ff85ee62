package me.didit.sdk.features.sandbox

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger

internal object SandboxCatalogRepository {
    private val _scenarios = MutableStateFlow<List<SandboxScenario>?>(null)
    /** `null` = not yet fetched (initial state or after [reset]); otherwise the fetched list (possibly empty). */
    val scenarios: StateFlow<List<SandboxScenario>?> = _scenarios.asStateFlow()

    private var isLoading = false

    /**
     * One-shot catalog fetch. Idempotent: subsequent calls are no-ops once [scenarios] is non-null.
     * Includes an `isLoading` re-entry guard.
     */
    suspend fun ensureLoaded(): Boolean {
        if (_scenarios.value != null) return true
        // A second caller gets true while the first fetch is still running, so true does not mean
        // [scenarios] is filled yet; observe the flow.
        if (isLoading) return true
        isLoading = true
        return try {
            val response = DiditSdk.getApiService()?.getSandboxScenarios()
            if (response != null && response.isSuccessful) {
                // A successful reply with no body or no list stores an empty list, which counts as
                // loaded until [reset].
                _scenarios.value = response.body()?.scenarios?.map { SandboxScenario.from(it) } ?: emptyList()
                true
            } else {
                if (SdkLogger.isEnabled) Log.w("DiditSDK", "[SandboxCatalogRepository] Failed to fetch scenarios (${response?.code()})")
                false
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[SandboxCatalogRepository] Failed to fetch scenarios: ${e.message}")
            false
        } finally {
            // Cleared on every exit, so a failed fetch, which leaves [scenarios] null, is retried
            // on the next call.
            isLoading = false
        }
    }

    /** Clears cached state. */
    fun reset() {
        _scenarios.value = null
        isLoading = false
    }
}
