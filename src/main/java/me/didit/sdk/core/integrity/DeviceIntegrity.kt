package me.didit.sdk.core.integrity

import android.os.Debug
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.didit.sdk.core.utils.DeviceInfo

/**
 * On-device integrity signals collected for anti-fraud scoring.
 *
 * Each probe degrades to `null` (key omitted from the report) on any error. Probes are cheap
 * local checks.
 */
internal object DeviceIntegrity {

    // Well-known on-disk paths used by root-manager solutions (su binaries + Magisk).
    private val ROOT_BINARY_PATHS = listOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su",
        "/system/bin/magisk",
        "/sbin/magisk",
        "/data/adb/magisk",
        "/data/adb/modules",
    )

    // Substrings that indicate a runtime-instrumentation / hooking framework is loaded.
    private val HOOKING_LIBRARY_MARKERS = listOf(
        "frida", "xposed", "lspos", "substrate", "riru", "zygisk",
    )

    // Hooking-framework entry classes; their presence in the app's process is a strong signal.
    private val HOOKING_CLASS_NAMES = listOf(
        "de.robv.android.xposed.XposedBridge",   // Xposed (legacy)
        "de.robv.android.xposed.XposedHelpers",
        "org.lsposed.lspd.core.Main",            // LSPosed
    )

    /**
     * `true` when a root-manager / su / Magisk artefact is present. `false` otherwise.
     */
    fun isRooted(): Boolean? = runCatching {
        // Stops at the first existing path. A SecurityException while checking makes the result
        // null.
        ROOT_BINARY_PATHS.any { File(it).exists() }
    }.getOrNull()

    /**
     * `true` when Frida / Xposed / substrate-style instrumentation is detected, via two
     * complementary checks:
     *  - hooking-framework classes loadable in this process (Xposed/LSPosed), and
     *  - instrumentation libraries mapped into our own address space (`/proc/self/maps`).
     * `false` when neither check finds anything, `null` when the maps file cannot be read.
     */
    fun isHookingDetected(): Boolean? = runCatching {
        // 1) Hooking-framework classes present in the process class loader => framework loaded.
        for (name in HOOKING_CLASS_NAMES) {
            // Class.forName throws when the class is absent, so the inner runCatching turns that
            // into "not present" instead of aborting the whole probe.
            val present = runCatching { Class.forName(name) }.isSuccess
            // One loadable class settles the result as true without reading the maps file.
            if (present) return@runCatching true
        }

        // 2) Instrumentation libraries injected into our process (Frida/Xposed agents).
        val maps = File("/proc/self/maps")
        // An unreadable maps file yields null, so the key is omitted rather than reported as
        // false.
        if (!maps.canRead()) return@runCatching null
        maps.bufferedReader().useLines { lines ->
            lines.any { isHookingMapLine(it) }
        }
    }.getOrNull()

    /**
     * [line] references an instrumentation library (Frida/Xposed/substrate/...). Pure +
     * case-insensitive so the match logic is unit-testable off-device; the maps file it parses is
     * only readable on a real device.
     */
    internal fun isHookingMapLine(line: String): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device locale, so markers match the
        // same way on every device.
        val lower = line.lowercase(Locale.ROOT)
        return HOOKING_LIBRARY_MARKERS.any { marker -> lower.contains(marker) }
    }

    /**
     * `true` when a debugger / ptrace tracer is attached to this process. `false` otherwise.
     */
    fun isDebuggerAttached(): Boolean? = runCatching {
        // A connected Java debugger settles the result as true without reading the status file.
        if (Debug.isDebuggerConnected()) return@runCatching true
        val status = File("/proc/self/status")
        if (!status.canRead()) return@runCatching null
        // A TracerPid of 0 means no tracer, and an unparsable value is treated as 0. For example,
        // "TracerPid:\t1234" gives 1234 > 0, which is true.
        status.bufferedReader().useLines { lines ->
            lines.any { line ->
                if (!line.startsWith("TracerPid:")) false
                else (line.substringAfter(':').trim().toIntOrNull() ?: 0) > 0
            }
        }
    }.getOrNull()

    /**
     * `true` when the app runs on emulated hardware. `false` on a physical device.
     */
    fun isEmulator(): Boolean? = runCatching {
        DeviceInfo.isRunningOnEmulator()
    }.getOrNull()

    /**
     * `true` when a non-built-in capture/input device is present (e.g. an OTG/external camera).
     */
    fun externalCaptureDevicePresent(context: android.content.Context): Boolean? = runCatching {
        // A missing or unexpected camera service gives null (unknown), not false.
        val cameraManager = context.getSystemService(android.content.Context.CAMERA_SERVICE) as? android.hardware.camera2.CameraManager
            ?: return@runCatching null
        // An empty camera list gives false. An exception from getCameraCharacteristics falls to
        // the outer runCatching and gives null.
        cameraManager.cameraIdList.any { id ->
            val chars = cameraManager.getCameraCharacteristics(id)
            val facing = chars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
            val hwLevel = chars.get(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            // External peripherals report LENS_FACING_EXTERNAL or the EXTERNAL hardware level.
            facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL ||
                hwLevel == android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
        }
    }.getOrNull()

    /**
     * Builds the integrity block for the report, omitting any key the probe could not determine.
     */
    fun makeIntegrityBlock(context: android.content.Context): Map<String, Any> {
        // Each signal is a tri-state Boolean?; only emit the ones we could actually determine so
        // unknown probes are omitted rather than misreported as a definitive false.
        val security = buildMap {
            isRooted()?.let { put("rootAccessible", it) }
            isHookingDetected()?.let { put("hooking", it) }
            isDebuggerAttached()?.let { put("debugger", it) }
        }
        val environment = buildMap {
            isEmulator()?.let { put("emulator", it) }
        }
        val capture = buildMap {
            externalCaptureDevicePresent(context)?.let { put("externalDevice", it) }
        }
        // A group map can be empty when every probe in it returned null, and it is still emitted.
        return mapOf(
            "schema_version" to 1,
            "platform" to "android",
            "sdk_version" to "4.9.1",
            "collected_at" to iso8601Now(),
            "security" to security,
            "environment" to environment,
            "capture" to capture,
        )
    }

    private fun iso8601Now(): String {
        // The literal 'Z' is only correct because the time zone is set to UTC below. Each call
        // builds a new formatter because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        return format.format(Date())
    }
}
