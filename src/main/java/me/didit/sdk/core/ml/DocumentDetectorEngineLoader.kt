package me.didit.sdk.core.ml

import android.util.Log
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Picks a [DocumentDetectorEngine] at runtime from whichever backend the app
 * bundles — the Google Play `play` variant or the MediaPipe `autodetection`
 * variant. The core module never depends on either. It tries each candidate
 * class in priority order and falls back to the next one if a runtime isn't
 * usable. Returns null when no backend fits — the capture screens then
 * run in manual mode.
 *
 * A candidate that is *present but fails to initialize* is recorded as a camera
 * error ([SessionEventStep.DOCUMENT_QUALITY_CHECK]) before falling through to
 * the next engine.
 */
internal object DocumentDetectorEngineLoader {

    private const val PLAY_IMPL_CLASS =
        "me.didit.sdk.autodetection.play.ml.PlayDocumentDetector"
    private const val MEDIAPIPE_IMPL_CLASS =
        "me.didit.sdk.autodetection.ml.MediaPipeDocumentDetector"

    // Priority order: the Google Play backend first, then the MediaPipe
    // backend as the fallback.
    private val DEFAULT_CANDIDATES = listOf(PLAY_IMPL_CLASS, MEDIAPIPE_IMPL_CLASS)

    fun create(candidates: List<String> = DEFAULT_CANDIDATES): DocumentDetectorEngine? {
        // Try each candidate in priority order. A present-but-broken engine
        // (impl class found, runtime fails to init) is recorded as a camera
        // error, then we fall through to the next candidate. Returns null only
        // when every candidate is absent or broken.
        candidates.forEachIndexed { index, className ->
            try {
                // Loaded by name so the core module compiles without either backend. Errors from
                // class linking or static initialisation, and a missing or inaccessible
                // no-argument constructor, land in the Throwable branch, not the
                // ClassNotFoundException one.
                val instance = Class.forName(className)
                    .getDeclaredConstructor().newInstance()
                // A class that doesn't implement DocumentDetectorEngine throws ClassCastException
                // here and is logged as a failed candidate.
                return instance as DocumentDetectorEngine
            } catch (e: ClassNotFoundException) {
                // Not bundled in this build — try the next candidate.
            } catch (t: Throwable) {
                // The next name is only used for the log and the event. It may itself be absent
                // from the build.
                val fallbackName = candidates.getOrNull(index + 1)
                if (SdkLogger.isEnabled) {
                    Log.e(
                        "DiditSDK",
                        "[DocumentDetectorEngineLoader] $className found but failed to initialize " +
                            "(${t.message}); falling back to ${fallbackName ?: "manual capture"}"
                    )
                }
                // This event is sent even when SdkLogger is disabled.
                EventService.cameraErrorLog(
                    error = "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED",
                    step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    errorDetails = t.message,
                    additionalDetails = mapOf(
                        "candidate_class" to className,
                        "fallback_class" to (fallbackName ?: "manual_capture"),
                    ),
                )
            }
        }

        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[DocumentDetectorEngineLoader] No document detector engine bundled; " +
                    "manual capture only. Add 'me.didit:didit-sdk-autodetection' (or " +
                    "'-play') to enable.",
            )
        }
        return null
    }

    /**
     * Loader for the NEXT fallback after [failed] fails at runtime.
     * Starts from the candidate after [failed] in priority order. Returns null
     * when [failed] is not a candidate or was the last one (then capture runs manual).
     */
    fun createAfter(
        failed: DocumentDetectorEngine,
        candidates: List<String> = DEFAULT_CANDIDATES,
    ): DocumentDetectorEngine? {
        // Matched by exact runtime class name, so an engine whose class isn't in the list gives
        // -1.
        val failedIndex = candidates.indexOf(failed.javaClass.name)
        if (failedIndex == -1 || failedIndex == candidates.lastIndex) return null
        // Earlier candidates are never retried. For example, if Play fails at index 0, only the
        // MediaPipe candidate is tried.
        return create(candidates.drop(failedIndex + 1))
    }
}
