/*
 * Decides at runtime how the NFC step is drawn and whether the device can use NFC, by loading
 * optional implementation classes by name. Render builds one renderer and falls back to
 * CoreOnlyNfcRenderer when none loads. hasDeviceNfcSupport returns false when no support provider
 * loads. Both loaders catch every exception and return null, and they log only when SdkLogger is
 * enabled.
 */
package me.didit.sdk.core.nfc

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

internal object NfcStepRegistry {

    private const val DEFAULT_RENDERER_CLASS =
        "me.didit.sdk.features.nfc.DefaultNfcStepRenderer"
    private const val DEFAULT_SUPPORT_PROVIDER_CLASS =
        "me.didit.sdk.features.nfc.DefaultNfcSupportProvider"

    /**
     * Each call loads a new provider through reflection; nothing is cached.
     */
    fun hasDeviceNfcSupport(context: Context): Boolean {
        val provider = loadSupportProvider() ?: return false
        return provider.isAvailable(context)
    }

    @Composable
    fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit,
    ) {
        // remember limits the reflective lookup to once while this call stays in the composition,
        // rather than repeating it on every recomposition.
        val renderer = remember { loadRenderer() ?: CoreOnlyNfcRenderer }
        renderer.Render(currentFeatureIndex, totalFeatures, onClose, onComplete)
    }

    // The NFC feature module is optional; it is loaded reflectively when present.
    private fun loadRenderer(): NfcStepRenderer? = try {
        val cls = Class.forName(DEFAULT_RENDERER_CLASS)
        // The class needs a no-argument constructor, which may be non-public. If the class exists
        // but does not implement NfcStepRenderer, as? gives null and Render falls back too.
        cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as? NfcStepRenderer
    } catch (_: ClassNotFoundException) {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[NfcStepRegistry] NFC module is not present")
        null
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcStepRegistry] Failed to load NFC module: ${e.message}")
        null
    }

    private fun loadSupportProvider(): NfcSupportProvider? = try {
        val cls = Class.forName(DEFAULT_SUPPORT_PROVIDER_CLASS)
        cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as? NfcSupportProvider
    } catch (_: ClassNotFoundException) {
        // A missing provider is not logged, unlike a missing renderer; other failures are.
        null
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcStepRegistry] Failed to load NFC support provider: ${e.message}")
        null
    }
}
