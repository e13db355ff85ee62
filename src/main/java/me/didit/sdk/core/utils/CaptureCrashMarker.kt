package me.didit.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Capture crash detector.
 *
 * A marker is armed in shared preferences when a capture step starts and is
 * disarmed on expected exits. A marker armed by another process that is still
 * present is treated as a capture that ended without cleanup, and can be
 * recovered via [peekStale] for reporting.
 *
 * Two slots (`cur_*` armed, `pend_*` pending) so a second verification that arms
 * before the previous crash scan ran doesn't clobber the first marker.
 */
object CaptureCrashMarker {
    private const val PREFS_NAME = "didit_sdk_capture_marker"
    private const val KEY_CUR_STEP = "cur_step"
    private const val KEY_CUR_SESSION_ID = "cur_session_id"
    private const val KEY_CUR_ARMED_AT = "cur_armed_at"
    private const val KEY_CUR_PROCESS_TOKEN = "cur_process_token"
    private const val KEY_CUR_ATTEMPT_ID = "cur_attempt_id"
    private const val KEY_PEND_STEP = "pend_step"
    private const val KEY_PEND_SESSION_ID = "pend_session_id"
    private const val KEY_PEND_ARMED_AT = "pend_armed_at"
    private const val KEY_PEND_ATTEMPT_ID = "pend_attempt_id"

    /** Relation of the marked crash's session to the current verification. */
    const val ORIGIN_SAME_SESSION = "same_session"
    const val ORIGIN_OTHER_SESSION = "other_session"
    const val ORIGIN_UNKNOWN = "unknown"

    /** Pending markers older than this are not reported. */
    const val MAX_REPORTABLE_AGE_MS: Long = 24L * 60L * 60L * 1000L

    /**
     * A new token is created each time the process starts. A cur marker carrying any other token
     * was left by a process that never disarmed it.
     */
    private val processToken: String = UUID.randomUUID().toString()
    private val lock = Any()

    /** A stale marker recovered by [peekStale]; clear it via [disarmAttempt] once reported. */
    data class StaleMarker(
        val step: String,
        val sessionId: String?,
        val armedAtMs: Long,
        val attemptId: String,
    )

    /** Where the crashed capture happened relative to this verification. */
    internal fun sessionOrigin(markerSessionId: String?, currentSessionId: String?): String =
        when {
            // A marker without a session id is "unknown" even when the current session id is also
            // null.
            markerSessionId.isNullOrEmpty() -> ORIGIN_UNKNOWN
            markerSessionId == currentSessionId -> ORIGIN_SAME_SESSION
            else -> ORIGIN_OTHER_SESSION
        }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun clearPending(prefs: SharedPreferences) {
        prefs.edit().remove(KEY_PEND_STEP)
            .remove(KEY_PEND_SESSION_ID)
            .remove(KEY_PEND_ARMED_AT)
            .remove(KEY_PEND_ATTEMPT_ID)
            .commit()
    }

    /**
     * Promote an armed marker left by another process into the pending
     * slot and free the armed slot. The pending slot is kept if already set
     * (the older crash is preserved; the current stale marker is discarded).
     */
    private fun promoteStale(prefs: SharedPreferences) {
        val staleStep = prefs.getString(KEY_CUR_STEP, null) ?: return
        // The marker belongs to a capture still running in this process, so it is not stale.
        if (prefs.getString(KEY_CUR_PROCESS_TOKEN, null) == processToken) return

        val pendExists = prefs.getString(KEY_PEND_STEP, null) != null
        val editor = prefs.edit()
        // With a pending marker already present, the older crash is kept. The newer stale marker
        // is dropped when the cur slot is removed below.
        if (!pendExists) {
            editor.putString(KEY_PEND_STEP, staleStep)
                .putString(KEY_PEND_SESSION_ID, prefs.getString(KEY_CUR_SESSION_ID, null))
                .putLong(KEY_PEND_ARMED_AT, prefs.getLong(KEY_CUR_ARMED_AT, 0L))
                .putString(KEY_PEND_ATTEMPT_ID, prefs.getString(KEY_CUR_ATTEMPT_ID, null) ?: "")
        }
        editor.remove(KEY_CUR_STEP)
            .remove(KEY_CUR_SESSION_ID)
            .remove(KEY_CUR_ARMED_AT)
            .remove(KEY_CUR_PROCESS_TOKEN)
            .remove(KEY_CUR_ATTEMPT_ID)
            .commit()
    }

    /** Arm the cur slot, promoting any stale marker first. */
    fun arm(context: Context, step: String, sessionId: String?) {
        synchronized(lock) {
            val prefs = prefs(context)
            // Promote before overwriting the cur slot, otherwise a previous process's unreported
            // crash would be lost.
            promoteStale(prefs)
            prefs.edit()
                .putString(KEY_CUR_STEP, step)
                .putString(KEY_CUR_SESSION_ID, sessionId)
                .putLong(KEY_CUR_ARMED_AT, System.currentTimeMillis())
                .putString(KEY_CUR_PROCESS_TOKEN, processToken)
                .putString(KEY_CUR_ATTEMPT_ID, UUID.randomUUID().toString())
                .commit()
        }
    }

    /** Disarm the cur slot only if it was armed by THIS process (expected exit). */
    fun disarmCurrentProcess(context: Context) {
        synchronized(lock) {
            val prefs = prefs(context)
            // Only the arming process may clear its marker. One from an earlier process must stay
            // for promoteStale.
            if (prefs.getString(KEY_CUR_PROCESS_TOKEN, null) != processToken) return
            prefs.edit()
                .remove(KEY_CUR_STEP)
                .remove(KEY_CUR_SESSION_ID)
                .remove(KEY_CUR_ARMED_AT)
                .remove(KEY_CUR_PROCESS_TOKEN)
                .remove(KEY_CUR_ATTEMPT_ID)
                .commit()
        }
    }

    /**
     * Clear the pending marker if [attemptId] still matches. A mismatch
     * means a different marker is pending now — leave it.
     */
    fun disarmAttempt(context: Context, attemptId: String) {
        synchronized(lock) {
            val prefs = prefs(context)
            // A pending slot is only filled while empty, so a different id means the reported
            // marker was already cleared and replaced.
            if (prefs.getString(KEY_PEND_ATTEMPT_ID, null) != attemptId) return
            clearPending(prefs)
        }
    }

    /**
     * Promote any stale armed marker, then return the pending crash marker
     * (if fresh) without clearing it. Returns null when there is nothing to
     * report; an expired pending marker is cleared here.
     */
    fun peekStale(context: Context): StaleMarker? = synchronized(lock) {
        val prefs = prefs(context)
        promoteStale(prefs)

        val step = prefs.getString(KEY_PEND_STEP, null) ?: return@synchronized null
        // A missing value reads as 0, which isReportable rejects. So does a negative age from a
        // clock set back. With MAX_REPORTABLE_AGE_MS = 86,400,000, a marker armed 25 hours ago is
        // dropped.
        val armedAt = prefs.getLong(KEY_PEND_ARMED_AT, 0L)
        if (!isReportable(armedAt, System.currentTimeMillis())) {
            // Expired markers are cleared so later scans do not reread them.
            clearPending(prefs)
            return@synchronized null
        }
        StaleMarker(
            step = step,
            sessionId = prefs.getString(KEY_PEND_SESSION_ID, null),
            armedAtMs = armedAt,
            attemptId = prefs.getString(KEY_PEND_ATTEMPT_ID, null) ?: "",
        )
    }

    /** Pure age check with an injected clock. */
    internal fun isReportable(armedAtMs: Long, nowMs: Long): Boolean =
        armedAtMs > 0L && (nowMs - armedAtMs) in 0..MAX_REPORTABLE_AGE_MS
}
