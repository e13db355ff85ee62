/*
 * Turns the outcome of camera2 session configuration into a result for a suspended coroutine.
 * Either callback hands the shared delivered and abandoned flags and the continuation to
 * deliverSessionResult.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean

internal class CreateSessionStateCallback(
    private val delivered: AtomicBoolean,
    private val abandoned: AtomicBoolean,
    private val cont: CancellableContinuation<CameraCaptureSession>,
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] Session configured")
        deliverSessionResult(delivered, abandoned, cont, session)
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FrontCameraCapture] Session configuration failed")
        // A null session marks configuration failure, and the session object given to this
        // callback is not passed on.
        deliverSessionResult(delivered, abandoned, cont, null)
    }
}
