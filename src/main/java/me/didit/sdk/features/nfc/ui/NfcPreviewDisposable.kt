/*
 * A disposal result that releases nothing when the effect leaves composition.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NfcPreviewDisposable: DisposableEffectResult {
    override fun dispose() {}
}
