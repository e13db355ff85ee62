/*
 * Builds a device fingerprint map for the backend from identifiers of differing lifetime. These
 * are two random UUIDs stored in private SharedPreferences, a hash of package name plus
 * ANDROID_ID, a hash of the Widevine device unique ID, a hash of device-class Build fields, and an
 * optional Play Integrity token fetched by reflection. Each value is computed once and kept in a
 * @Volatile field. The preference IDs and the composite hash use double-checked locking on the
 * object, while ssaid and widevineId write their cache without a lock.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import me.didit.sdk.core.integrity.DeviceIntegrity
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Multi-tier device fingerprint.
 *
 * Identifiers:
 *   - [persistent_id]      — app-private UUID kept in SharedPreferences
 *   - [ssaid]              — SHA-256 (32 hex) of the package name and the
 *                            Android SSAID
 *   - [widevine_id]        — SHA-256 (32 hex) of the Widevine deviceUniqueId
 *   - [composite_hash]     — SHA-256[:32] over a pinned set of device-class
 *                            signals (manufacturer, brand, model, device,
 *                            product, hardware, board, ABI list)
 *   - Play Integrity API   — optional integrity token
 */
object DeviceIdentifier {

    /**
     * Renaming this file or the keys below makes existing installs mint fresh UUIDs.
     */
    private const val PREF_NAME = "didit_sdk_prefs"
    private const val KEY_DEVICE_ID_LEGACY = "device_id"
    private const val KEY_PERSISTENT_ID_V2 = "persistent_device_id_v2"
    /**
     * An ANDROID_ID equal to this value is treated like a missing one.
     */
    private const val SSAID_FALLBACK_BUG_VALUE = "9774d56d682e549c"

    // ── Public identifiers ──────────────────────────────────────────────

    @Volatile private var cachedDeviceId: String? = null
    @Volatile private var cachedPersistentId: String? = null

    /**
     * The fast path reads the cache without locking; on a miss the lock re-checks it so concurrent
     * first callers share one UUID. apply() persists asynchronously, but the cache already holds
     * the new value for this process.
     */
    fun getDeviceId(context: Context): String {
        cachedDeviceId?.let { return it }
        return synchronized(this) {
            cachedDeviceId ?: run {
                val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val id = prefs.getString(KEY_DEVICE_ID_LEGACY, null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID_LEGACY, it).apply() }
                id.also { cachedDeviceId = it }
            }
        }
    }

    /**
     * Same scheme as getDeviceId under its own key, so the two IDs are independent UUIDs.
     */
    fun getPersistentDeviceId(context: Context): String {
        cachedPersistentId?.let { return it }
        return synchronized(this) {
            cachedPersistentId ?: run {
                val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                val id = prefs.getString(KEY_PERSISTENT_ID_V2, null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_PERSISTENT_ID_V2, it).apply() }
                id.also { cachedPersistentId = it }
            }
        }
    }

    // ── SSAID (Android Settings.Secure.ANDROID_ID derived) ──────────────

    @Volatile private var cachedSsaid: String? = null
    @Volatile private var cachedWidevineId: String? = null

    /**
     * Returns null when ANDROID_ID is missing, empty or the constant above, or when any call
     * throws. Null is not cached, so those cases retry on each call. Prefixing the package name
     * gives different apps on one device different hashes.
     */
    fun ssaid(context: Context): String? {
        cachedSsaid?.let { return it }
        return runCatching {
            val raw = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
            if (raw.isNullOrEmpty() || raw == SSAID_FALLBACK_BUG_VALUE) null
            else sha256("${context.packageName}:$raw").take(32).also { cachedSsaid = it }
        }.getOrNull()
    }

    // ── Widevine deviceUniqueId ─────────────────────────────────────────

    private val WIDEVINE_UUID = UUID(-1301668207276963122L, -6645017420763422227L)

    /**
     * Reads the raw Widevine unique ID bytes, hex-encodes them and hashes that text. finally
     * releases the MediaDrm even if the property read throws; any exception, including an
     * unsupported scheme, yields null.
     */
    @Suppress("DEPRECATION")
    fun widevineId(): String? {
        cachedWidevineId?.let { return it }
        return runCatching {
            val drm = MediaDrm(WIDEVINE_UUID)
            val id = try {
                drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            } finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) drm.release()
                else drm.release()
            }
            val digest = sha256(id.toHexString())
            digest.take(32).also { cachedWidevineId = it }
        }.getOrNull()
    }

    // ── Play Integrity API ──────────────────────────────────────────────
    //
    // Optional. Reflective so Play Core need not be on the classpath.
    fun playIntegrityToken(context: Context, gcpProjectNumber: String, nonce: String): String? {
        if (gcpProjectNumber.isBlank() || nonce.isBlank()) return null
        return runCatching {
            // 1. IntegrityManagerFactory.create(context)
            val factoryClass = Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory")
            val createMethod = factoryClass.getMethod("create", Context::class.java)
            val manager = createMethod.invoke(null, context.applicationContext)

            // 2. new IntegrityTokenRequest.Builder()
            //      .setNonce(nonce)
            //      .setCloudProjectNumber(gcp)
            //      .build()
            val requestBuilderClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest\$Builder")
            val builder = requestBuilderClass.getConstructor().newInstance()
            requestBuilderClass.getMethod("setNonce", String::class.java).invoke(builder, nonce)
            // A non-numeric project number makes toLong throw, which runCatching turns into a null
            // result.
            requestBuilderClass.getMethod("setCloudProjectNumber", Long::class.javaPrimitiveType)
                .invoke(builder, gcpProjectNumber.toLong())
            val request = requestBuilderClass.getMethod("build").invoke(builder)

            // 3. manager.requestIntegrityToken(request)
            val managerClass = Class.forName("com.google.android.play.core.integrity.IntegrityManager")
            // getMethod needs the declared parameter type, taken here from the superclass of the
            // built request's runtime class.
            val requestClass = request!!::class.java.superclass
            val request_method = managerClass.getMethod("requestIntegrityToken", requestClass)
            val task = request_method.invoke(manager, request)

            // 4. Block on the Task on the caller's thread for up to 5 seconds.
            val tasksClass = Class.forName("com.google.android.gms.tasks.Tasks")
            val awaitMethod = tasksClass.getMethod(
                "await",
                Class.forName("com.google.android.gms.tasks.Task"),
                Long::class.javaPrimitiveType,
                TimeUnit::class.java,
            )
            // Tasks.await throws on timeout, task failure or when run on the main thread;
            // runCatching maps each case to null.
            val resp = awaitMethod.invoke(null, task, 5L, TimeUnit.SECONDS)

            val responseClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenResponse")
            responseClass.getMethod("token").invoke(resp) as? String
        }.getOrNull()
    }

    // ── Composite hash ──────────────────────────────────────────────────
    //
    // Pinned, device-class-only signal set.
    @Volatile private var cachedCompositeHash: String? = null

    /**
     * Depends only on Build fields, so the value is fixed for a given build and is not persisted.
     */
    fun compositeHash(): String {
        cachedCompositeHash?.let { return it }
        return synchronized(this) {
            cachedCompositeHash ?: computeDeviceClassCompositeHash(stableDeviceClassSignals()).also {
                cachedCompositeHash = it
            }
        }
    }

    /**
     * Adding, removing or renaming any entry changes compositeHash for every device; abi_list
     * looks like "arm64-v8a,armeabi-v7a".
     */
    private fun stableDeviceClassSignals(): Map<String, String?> = mapOf(
        "platform" to "android",
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "abi_list" to Build.SUPPORTED_ABIS?.joinToString(","),
    )

    // ── Payload assembly ────────────────────────────────────────────────

    /**
     * Build the Android device fingerprint payload sent to the
     * backend :
     *   { version, schema, platform, persistent_id, legacy_id, ssaid,
     *     widevine_id, composite_hash, hardware, sdk_version,
     *     integrity, play_integrity_token? }
     */
    fun makePayload(
        context: Context,
        gcpProjectNumber: String = "",
        nonce: String = "",
    ): MutableMap<String, Any?> {
        // Every getter runs synchronously on the caller's thread; ssaid and widevine_id may be
        // present with null values.
        val payload: MutableMap<String, Any?> = mutableMapOf(
            "version" to 2,
            "schema" to "didit-fp-v2",
            "platform" to "android",
            "persistent_id" to getPersistentDeviceId(context),
            "legacy_id" to getDeviceId(context),
            "ssaid" to ssaid(context),
            "widevine_id" to widevineId(),
            "composite_hash" to compositeHash(),
            "hardware" to hardwareSignals(),
            "sdk_version" to "4.9.1",
            "integrity" to DeviceIntegrity.makeIntegrityBlock(context),
        )
        // Play Integrity API. Opt-in: only attached when the caller
        // provides the GCP project number + a nonce.
        if (gcpProjectNumber.isNotBlank() && nonce.isNotBlank()) {
            // A null token leaves the key out rather than storing null.
            playIntegrityToken(context, gcpProjectNumber, nonce)?.let {
                payload["play_integrity_token"] = it
            }
        }
        return payload
    }

    /**
     * Unlike the composite hash, this adds fingerprint, SDK level and release, which change with
     * OS updates, and is sent unhashed.
     */
    private fun hardwareSignals(): Map<String, Any> = mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "fingerprint" to Build.FINGERPRINT,
        "sdk_int" to Build.VERSION.SDK_INT,
        "release" to Build.VERSION.RELEASE,
        "abi_list" to Build.SUPPORTED_ABIS.joinToString(","),
    )

    /**
     * Gives 64 lowercase hex chars; callers keep the first 32, i.e. 16 digest bytes.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray()).toHexString()
    }

    /**
     * Each byte becomes two hex digits, high nibble first: 0x3F gives "3f", and -1 masks to 255
     * giving "ff".
     */
    private fun ByteArray.toHexString(): String {
        val hex = CharArray(size * 2)
        val hexChars = "0123456789abcdef"
        for (i in indices) {
            val v = this[i].toInt() and 0xFF
            hex[i * 2] = hexChars[v ushr 4]
            hex[i * 2 + 1] = hexChars[v and 0x0F]
        }
        return String(hex)
    }
}
