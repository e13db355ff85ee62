/*
 * Declares the one composable entry point each NFC step renderer implements, with step position,
 * an optional close callback and a completion callback.
 */
package me.didit.sdk.core.nfc

import androidx.compose.runtime.Composable
import me.didit.sdk.models.session.SessionCurrentStep

internal fun interface NfcStepRenderer {
    @Composable
    fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit,
    )
}
