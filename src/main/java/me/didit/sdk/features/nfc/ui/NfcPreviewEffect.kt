/*
 * Effect body for previews: it starts no work and returns a disposal result that does nothing, as
 * DisposableEffect requires.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object NfcPreviewEffect: (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = NfcPreviewDisposable()
}
