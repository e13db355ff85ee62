package com.brilelia.nativeapp.feature.spot

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.brilelia.nativeapp.core.session.SessionClock
import com.brilelia.nativeapp.core.session.SessionEnd
import com.brilelia.nativeapp.core.session.SessionLifetime
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The device's store for the signed-in session and the records kept beside it ("auth-pending",
 * "forex-operation-<userId>"), as JSON in private preferences.
 *
 * The "session" entry carries its [SessionLifetime]. Every read checks it against the device clock; a session
 * past its limits is removed, and the reason is published in [expiryNotice].
 */
class NativeSessionStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("native-session", Context.MODE_PRIVATE)

    @Synchronized
    fun read(key: String): JSONObject? {
        val value = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        if (key != SESSION) return value
        // A session without a readable lifetime counts as ended.
        val end = lifetime()?.let { it.expired(clock()) ?: return value } ?: SessionEnd.ServerExpired
        expire(end)
        return null
    }

    /**
     * A new session starts its lifetime from the server's issuedAt and expiresAt (epoch ms), each
     * capped by the device limits.
     */
    @Synchronized
    fun write(key: String, value: JSONObject) {
        val edit = prefs.edit().putString(key, value.toString())
        if (key == SESSION) {
            val lifetime = SessionLifetime.begin(clock(), value.optLong("issuedAt").takeIf { it > 0 }, value.optLong("expiresAt").takeIf { it > 0 })
            edit.putString(LIFETIME, lifetime.json())
        }
        edit.commit()
        if (key == SESSION) changes.tryEmit(Unit)
    }

    @Synchronized
    fun clear(key: String) {
        prefs.edit().remove(key).apply { if (key == SESSION) remove(LIFETIME) }.commit()
        if (key == SESSION) changes.tryEmit(Unit)
    }

    /**
     * Replaces the session token and keeps the lifetime, so a rotation never extends the session.
     */
    @Synchronized
    fun rotate(data: JSONObject) {
        val session = read(SESSION) ?: return
        val token = data.optString("sessionToken").takeIf { it.isNotBlank() } ?: return
        prefs.edit().putString(SESSION, session.put("sessionToken", token).toString()).commit()
        changes.tryEmit(Unit)
    }

    /**
     * Counts as activity for the idle limit, or ends a session already past a limit. A forced call
     * (the app coming to or leaving the foreground) is written before it returns.
     */
    @Synchronized
    fun recordActivity(force: Boolean = false) {
        if (!prefs.contains(SESSION)) return
        val lifetime = lifetime() ?: run { expire(SessionEnd.ServerExpired); return }
        val now = clock()
        val active = lifetime.active(now) ?: run { expire(lifetime.expired(now) ?: SessionEnd.ServerExpired); return }
        val edit = prefs.edit().putString(LIFETIME, active.json())
        if (force) edit.commit() else edit.apply()
    }

    private fun expire(end: SessionEnd) {
        clear(SESSION)
        expiryNotice.value = end.message
    }

    private fun clock() = SessionClock(
        System.currentTimeMillis(),
        SystemClock.elapsedRealtime(),
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0),
    )

    private fun lifetime(): SessionLifetime? = prefs.getString(LIFETIME, null)?.let {
        runCatching {
            val json = JSONObject(it)
            SessionLifetime(
                json.getLong("signedInAt"), json.getLong("expiresAt"), json.getLong("lastActiveAt"),
                json.getLong("checkpointAt"), json.getLong("checkpointElapsed"), json.getInt("boot"),
            )
        }.getOrNull()
    }

    private fun SessionLifetime.json() = JSONObject().put("signedInAt", signedInAt).put("expiresAt", expiresAt)
        .put("lastActiveAt", lastActiveAt).put("checkpointAt", checkpointAt)
        .put("checkpointElapsed", checkpointElapsed).put("boot", boot).toString()

    companion object {
        private const val SESSION = "session"
        private const val LIFETIME = "session-lifetime"

        /**
         * Emits after every change of the stored session, expiry included.
         */
        val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val expiryNotice = MutableStateFlow<String?>(null)

    }
}
