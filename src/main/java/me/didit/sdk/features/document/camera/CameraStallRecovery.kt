package me.didit.sdk.features.document.camera

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import me.didit.sdk.core.utils.SdkLogger

/**
 * Recovers a camera preview that never delivers a first frame. After [CAMERA_INIT_TIMEOUT_MS]
 * with no first frame, the preview is torn down and restarted after [CAMERA_RESTART_DELAY_MS].
 * Up to [MAX_CAMERA_RECOVERY_ATTEMPTS]; on the last attempt [onStallUnrecovered] fires and
 * recovery stops after that restart.
 *
 * [restartKey] restarts the timer. [resetKey] fully resets the attempt count and the
 * recovery report.
 */
@Composable
fun CameraStallRecovery(
    isArmed: Boolean,
    isFirstFrameReceived: State<Boolean>,
    restartKey: Any?,
    resetKey: Any?,
    logTag: String,
    onTearDownPreview: () -> Unit,
    onRestartPreview: () -> Unit,
    onStallUnrecovered: (attempts: Int) -> Unit,
    onRecoveredAfterStall: (attempts: Int) -> Unit,
) {
    // Keyed only on resetKey, so the attempt count survives restartKey changes and keeps counting
    // toward the cap.
    val attempts = remember(resetKey) { mutableIntStateOf(0) }
    val hasReportedRecovery = remember(resetKey) { mutableStateOf(false) }

    LaunchedEffect(isArmed, restartKey, resetKey) {
        // Once the cap is reached, later restartKey changes launch nothing until resetKey clears
        // the count.
        if (!isArmed || attempts.intValue >= MAX_CAMERA_RECOVERY_ATTEMPTS) return@LaunchedEffect
        delay(CAMERA_INIT_TIMEOUT_MS)
        while (!isFirstFrameReceived.value) {
            attempts.intValue += 1
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[$logTag] Camera stuck - attempting recovery (${attempts.intValue}/$MAX_CAMERA_RECOVERY_ATTEMPTS)")
            }
            // Reported before the final restart, so onRecoveredAfterStall may still follow if that
            // restart succeeds.
            if (attempts.intValue == MAX_CAMERA_RECOVERY_ATTEMPTS) {
                onStallUnrecovered(attempts.intValue)
            }
            onTearDownPreview()
            delay(CAMERA_RESTART_DELAY_MS)
            onRestartPreview()
            // No timeout follows the last restart; a further stall goes unhandled.
            if (attempts.intValue >= MAX_CAMERA_RECOVERY_ATTEMPTS) break
            delay(CAMERA_INIT_TIMEOUT_MS)
        }
    }

    LaunchedEffect(isFirstFrameReceived.value, resetKey) {
        // hasReportedRecovery limits this to one report per resetKey.
        if (isFirstFrameReceived.value && attempts.intValue != 0 && !hasReportedRecovery.value) {
            hasReportedRecovery.value = true
            onRecoveredAfterStall(attempts.intValue)
        }
    }
}

/**
 * Worst case: three stalls of 3000 + 300 ms give the final restart at 9900 ms.
 */
const val CAMERA_INIT_TIMEOUT_MS = 3_000L
const val CAMERA_RESTART_DELAY_MS = 300L
const val MAX_CAMERA_RECOVERY_ATTEMPTS = 3
