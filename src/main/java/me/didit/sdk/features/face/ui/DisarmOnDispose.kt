/*
 * Disposal hook for a Compose effect: it calls CaptureCrashMarker.disarmCurrentProcess with the
 * stored context when Compose disposes the effect.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.core.utils.CaptureCrashMarker

private class DisarmOnDispose(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        CaptureCrashMarker.disarmCurrentProcess(context)
    }
}
