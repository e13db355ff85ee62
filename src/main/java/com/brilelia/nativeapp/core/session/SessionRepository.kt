/*
 * Exposes the stored customer session as a StateFlow backed by NativeSessionStore, with one shared
 * instance per process. Each mutating call writes through the store and then reloads, so the flow
 * mirrors the stored "session" record. Reloads also run on each store change signal and every 30
 * seconds.
 */
package com.brilelia.nativeapp.core.session

import android.content.Context
import android.os.SystemClock

import com.brilelia.nativeapp.feature.spot.NativeSessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class SessionRepository private constructor(context: Context) {
    val store = NativeSessionStore(context.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Declared after store, so load() can run while the object is constructed.
     */
    private val mutable = MutableStateFlow(load())
    /**
     * A sentinel meaning no check has run yet, so the first recordActivity call is never
     * throttled.
     */
    private var lastActivityCheck = Long.MIN_VALUE

    val session: StateFlow<CustomerSession?> = mutable.asStateFlow()
    val expiryNotice: StateFlow<String?> = NativeSessionStore.expiryNotice.asStateFlow()

    init {
        scope.launch { NativeSessionStore.changes.collect { mutable.value = load() } }
        // Re-check a session that is quietly idling in memory even if it is left on screen.
        scope.launch { while (isActive) { delay(30_000L); mutable.value = load() } }
    }

    private fun load(): CustomerSession? =
        store.read("session")?.let { json ->
            val userId = json.optString("userId")
            val token = json.optString("sessionToken")
            // A missing or blank field makes the session null.
            if (userId.isBlank() || token.isBlank()) null
            else CustomerSession(userId, token)
        }

    /**
     * Writes the activity timestamp through the store and reloads the session.
     * Calls within fifteen seconds of the last check are skipped unless [force]
     * is set.
     */
    fun recordActivity(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        val last = lastActivityCheck
        // Example: checks at 10,000 and 20,000 ms are 10,000 ms apart, under 15,000, so the second
        // returns without writing.
        if (!force && last != Long.MIN_VALUE && now - last < 15_000L) return
        lastActivityCheck = now
        store.recordActivity(force)
        mutable.value = load()
    }

    fun dismissExpiryNotice() {
        NativeSessionStore.expiryNotice.value = null
    }

    fun rotate(data: JSONObject) {
        store.rotate(data)
        mutable.value = load()
    }

    fun establish(data: JSONObject) {
        // Rejects incomplete data before writing, so load() does not turn a new session into null.
        require(data.optString("userId").isNotBlank() && data.optString("sessionToken").isNotBlank())
        store.write("session", data); mutable.value = load()
    }

    /**
     * Publishes null directly rather than reloading from the store.
     */
    fun clear() { store.clear("session"); mutable.value = null }

    companion object {
        @Volatile private var instance: SessionRepository? = null
        fun get(context: Context): SessionRepository =
            instance ?: synchronized(this) { instance ?: SessionRepository(context).also { instance = it } }
    }
}
