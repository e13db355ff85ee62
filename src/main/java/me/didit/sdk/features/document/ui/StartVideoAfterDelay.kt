package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

import me.didit.sdk.core.ml.VideoSegmentRecorder

internal suspend fun startVideoAfterDelay(

    videoRecorder: VideoSegmentRecorder,

    isCameraReady: State<Boolean>,

    isCapturing: MutableState<Boolean>

) {
    // Wait briefly, then start recording if the camera is ready and no capture is running
    delay(500)
    // Both flags are read after the 500 ms wait, so a capture that began meanwhile keeps recording
    // off.
    if (isCameraReady.value && !isCapturing.value) {
        videoRecorder.start()
    }
}
