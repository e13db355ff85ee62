/*
 * Exposes the camera's supported zoom steps as Compose state and switches between them behind a
 * blurred preview snapshot. syncFromCamera reads the camera's zoom range, keeps the candidate
 * multipliers that fit relative to a baseline ratio, and marks the one nearest the current ratio.
 * setZoomLevel runs one transition at a time on the given scope: show a downscaled snapshot, blur
 * it, apply the ratio and wait for the camera's callback, resync, then unblur and clear the
 * snapshot. The pending flag, the stored hide job and the shown-at time are the state shared
 * across these steps.
 */
package me.didit.sdk.features.document.camera

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.launch
import me.didit.sdk.core.utils.SdkLogger

class CameraZoomController(
    private val context: Context,
    private val cameraManager: CameraManager,
    private val scope: CoroutineScope
) {
    var zoomLevels by mutableStateOf<List<Double>>(emptyList())
        private set
    var activeZoomLevel by mutableStateOf<Double?>(null)
        private set
    var zoomSnapshot by mutableStateOf<ZoomSnapshot?>(null)
        internal set

    /**
     * Set before launching and cleared in finally, so taps during a transition are ignored even if
     * the coroutine throws or is cancelled.
     */
    private var isZoomTransitionPending = false
    /**
     * Camera ratio that multiplier 1.0 maps to; it changes only when at least two levels fit.
     */
    private var baselineZoom = 1.0
    private var hideSnapshotJob: Job? = null
    private var snapshotShownAtMs = 0L

    fun syncFromCamera() {
        val zoomState = cameraManager.zoomState.value
        if (zoomState == null) {
            zoomLevels = emptyList()
            activeZoomLevel = null
            return
        }

        val minCameraZoom = zoomState.minZoomRatio.toDouble()
        val maxCameraZoom = zoomState.maxZoomRatio.toDouble()
        // Example: minimum 0.5 gives baseline 1.0, so multiplier 0.5 maps to ratio 0.5 and stays
        // in range.
        val baseline = max(minCameraZoom, 1.0)
        // Keep only multipliers whose resulting ratio the camera supports (with a small tolerance)
        val levels = ZOOM_MULTIPLIER_CANDIDATES.filter { multiplier ->
            val cameraZoom = multiplier * baseline
            cameraZoom >= minCameraZoom - 0.001 &&
                cameraZoom <= maxCameraZoom + 0.001
        }

        // With fewer than two levels there is nothing to choose, so the selector is hidden and
        // baselineZoom keeps its previous value.
        if (levels.size < 2) {
            zoomLevels = emptyList()
            activeZoomLevel = null
            return
        }

        val currentZoom = zoomState.zoomRatio.toDouble()
        baselineZoom = baseline
        zoomLevels = levels
        // Example: baseline 1.0, levels 0.5, 1 and 2, current 2.1 gives distances 1.6, 1.1 and
        // 0.1, so 2 is active.
        activeZoomLevel = levels.minByOrNull { abs(it * baseline - currentZoom) }
    }

    fun setZoomLevel(zoomLevel: Double) {
        // A null initialization value also counts as not ready.
        if (cameraManager.isInitialized.value != true || isZoomTransitionPending) return

        isZoomTransitionPending = true
        // Example: level 2.0 with baseline 1.0 requests ratio 2.0f.
        val targetZoomRatio = (zoomLevel * baselineZoom).toFloat()

        scope.launch {
            try {
                showZoomSnapshot()
                applyZoomRatio(targetZoomRatio)
                // Resyncing after the callback makes activeZoomLevel follow the ratio the camera
                // reports.
                syncFromCamera()
                hideZoomSnapshot()
            } finally {
                isZoomTransitionPending = false
            }
        }
    }

    private suspend fun showZoomSnapshot() {
        // Without a snapshot the zoom is applied at once, skipping the blur delay.
        val snapshot = captureTransitionSnapshot() ?: return

        // Cancels a pending fade-out so it cannot clear this new snapshot.
        hideSnapshotJob?.cancel()
        snapshotShownAtMs = SystemClock.uptimeMillis()
        zoomSnapshot = ZoomSnapshot(bitmap = snapshot, isBlurred = false)
        // Waits one frame so the sharp image is drawn before switching to blurred, letting the UI
        // animate the blur.
        withFrameNanos { }

        zoomSnapshot = zoomSnapshot?.copy(isBlurred = true)
        delay(200L)
    }

    private suspend fun applyZoomRatio(zoomRatio: Float) {
        // The isActive guard keeps a late callback from resuming a cancelled continuation.
        suspendCancellableCoroutine { continuation ->
            cameraManager.setZoomRatio(zoomRatio) {
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
    }

    private fun hideZoomSnapshot() {
        // Keep the snapshot visible for at least 320 ms in total before fading it out
        val hideDelayMs = (320L - (SystemClock.uptimeMillis() - snapshotShownAtMs))
            .coerceAtLeast(0L)

        hideSnapshotJob = scope.launch {
            // Example: hide called 250 ms after showing waits 70 ms; after 400 ms it waits 0.
            delay(hideDelayMs)
            zoomSnapshot = zoomSnapshot?.copy(isBlurred = false)
            delay(200L)
            zoomSnapshot = null
        }
    }

    private fun captureTransitionSnapshot(): Bitmap? {
        val captured = cameraManager.capturePreviewBitmap() ?: return null
        if (captured.width <= 0 || captured.height <= 0) return null

        // Example: a 1920×1080 capture scales by 1/3 to 640×360; captures 640 wide or narrower are
        // kept.
        val scale = min(1f, 640f / captured.width.toFloat())
        val downsampled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                captured,
                (captured.width * scale).roundToInt(),
                (captured.height * scale).roundToInt(),
                true
            )
        } else {
            captured
        }

        return preBlurWhereRenderEffectUnavailable(downsampled)
    }

    // Before Android 12 there is no RenderEffect, so the snapshot is blurred up front with RenderScript
    private fun preBlurWhereRenderEffectUnavailable(bitmap: Bitmap): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return bitmap
        return try {
            val renderScript = RenderScript.create(context)
            try {
                // Mutable ARGB copy serves as the blur output while the input allocation reads the
                // original.
                val blurred = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                val input = Allocation.createFromBitmap(renderScript, bitmap)
                val output = Allocation.createFromBitmap(renderScript, blurred)
                val blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
                // 25 is the largest radius ScriptIntrinsicBlur accepts.
                blur.setRadius(25f)
                blur.setInput(input)
                blur.forEach(output)
                output.copyTo(blurred)
                blurred
            } finally {
                // Released in finally so the context is freed even when the blur throws.
                renderScript.destroy()
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[CameraZoomController] legacy snapshot blur failed: ${e.message}")
            // Falls back to the unblurred downsampled bitmap so the transition still runs.
            bitmap
        }
    }
}
