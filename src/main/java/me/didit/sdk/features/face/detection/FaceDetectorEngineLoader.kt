package me.didit.sdk.features.face.detection

import android.util.Log
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Resolves the [FaceDetectorEngine] at runtime by trying well-known implementation classes in order of
 * preference, reflectively (no hard dependency on either artifact):
 *
 * 1. `PlayFaceDetector` from `me.didit:didit-sdk-autodetection-play`.
 * 2. `MediaPipeFaceDetector` from `me.didit:didit-sdk-autodetection`.
 *
 * If a candidate is present but fails to initialize, the loader logs it and falls through to the next
 * candidate. If none can be created, returns null (manual capture only).
 */
object FaceDetectorEngineLoader {
    private const val PLAY_IMPL_CLASS =
        "me.didit.sdk.autodetection.play.ml.PlayFaceDetector"
    private const val MEDIAPIPE_IMPL_CLASS =
        "me.didit.sdk.autodetection.ml.MediaPipeFaceDetector"

    /** Default preference order: Play variant first, MediaPipe fallback. */
    private val DEFAULT_CANDIDATES = listOf(PLAY_IMPL_CLASS, MEDIAPIPE_IMPL_CLASS)

    /**
     * Instantiates the first constructible candidate in [candidates]. If a candidate is present but fails
     * to initialize (any [Throwable]), logs it and tries the next; only when every candidate fails (or
     * none is present) returns null. A missing class is skipped silently.
     */
    fun create(candidates: List<String> = DEFAULT_CANDIDATES): FaceDetectorEngine? {
        candidates.forEachIndexed { index, className ->
            try {
                // This `return` exits create() itself, so the first instance that is built ends
                // the search. A class that is not a FaceDetectorEngine fails the cast and is
                // handled below as an init failure.
                return Class.forName(className).getDeclaredConstructor()
                    .newInstance() as FaceDetectorEngine
            } catch (_: ClassNotFoundException) {
                // Expected on distributions that don't bundle this engine — try the next candidate.
            } catch (t: Throwable) {
                // This is only the next listed name. That class may itself be missing and skipped,
                // so the logged fallback can differ from what is actually used.
                val next = candidates.getOrNull(index + 1)
                if (SdkLogger.isEnabled) {
                    Log.e(
                        "DiditSDK",
                        "[FaceDetectorEngineLoader] $className found but failed to initialize " +
                            "(${t.message}); falling back to ${next ?: "manual capture"}"
                    )
                }
                // This is reported whether or not SdkLogger is enabled.
                EventService.cameraErrorLog(
                    "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED",
                    SessionEventStep.FACE_PASSIVE_LIVENESS,
                    SessionEventComponent.FACE_CAMERA,
                    t.message,
                    mapOf(
                        "candidate_class" to className,
                        "fallback_class" to (next ?: "manual_capture")
                    )
                )
            }
        }
        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[FaceDetectorEngineLoader] No face detector engine bundled; manual capture only. " +
                    "Add 'me.didit:didit-sdk-autodetection' (or '-play') to enable."
            )
        }
        return null
    }

    /**
     * Returns the next candidate engine after the class of [failed], or null if there is none (the
     * failed engine is not a candidate, or was already the last candidate).
     */
    fun createAfter(failed: FaceDetectorEngine, candidates: List<String> = DEFAULT_CANDIDATES): FaceDetectorEngine? {
        // Matches on the exact runtime class name, so a subclass or wrapper of a candidate is not
        // found and yields null.
        val failedIndex = candidates.indexOf(failed.javaClass.name)
        // Returning here avoids calling create() with an empty list, which would log the "no
        // engine bundled" message.
        if (failedIndex == -1 || failedIndex == candidates.lastIndex) return null
        // Only later candidates are tried; e.g. if the Play detector fails, just MediaPipe is
        // attempted.
        return create(candidates.drop(failedIndex + 1))
    }
}
