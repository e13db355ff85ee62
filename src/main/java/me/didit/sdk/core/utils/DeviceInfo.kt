/*
 * Collects a snapshot of the running device and serializes it to JSON with Gson. The snapshot
 * holds make, model, OS release and API level, the first configured locale, the display size in
 * pixels and an emulator guess. The @SerializedName keys give the snake_case names in the output.
 * The snapshot is built once per call to current and is not refreshed afterwards.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Device description sent with telemetry events as `device_info`.
 */
internal data class DeviceInfo(
    val platform: String = "android",
    val manufacturer: String,
    val model: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("api_level") val apiLevel: Int,
    val locale: String,
    @SerializedName("screen_width") val screenWidth: Int,
    @SerializedName("screen_height") val screenHeight: Int,
    @SerializedName("is_emulator") val isEmulator: Boolean,
) {
    /**
     * Gson writes every property, so platform appears as "android" unless a caller passes another
     * value.
     */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        // Every value is read fresh on each call and nothing is cached, so a rotation between two
        // calls swaps width and height.
        fun current(context: Context): DeviceInfo {
            val metrics = context.resources.displayMetrics
            // Null build strings become empty strings instead of failing. The locale is the first
            // entry of the configuration's locale list, written as a BCP 47 tag such as en-US.
            return DeviceInfo(
                manufacturer = Build.MANUFACTURER.orEmpty(),
                model = Build.MODEL.orEmpty(),
                osVersion = Build.VERSION.RELEASE.orEmpty(),
                apiLevel = Build.VERSION.SDK_INT,
                locale = context.resources.configuration.locales[0].toLanguageTag(),
                screenWidth = metrics.widthPixels,
                screenHeight = metrics.heightPixels,
                isEmulator = isRunningOnEmulator(),
            )
        }

        /** True on emulated hardware, judged from the build fingerprint, model and hardware names. */
        fun isRunningOnEmulator(): Boolean {
            val fingerprint = Build.FINGERPRINT.orEmpty()
            val hardware = Build.HARDWARE.orEmpty()
            // A single match among the fingerprint, model, hardware and product checks is enough.
            // The string comparisons are case-sensitive.
            return fingerprint.startsWith("generic") || fingerprint.contains("emulator") ||
                Build.MODEL.orEmpty().let { it.contains("Emulator") || it.contains("Android SDK built for") } ||
                hardware == "goldfish" || hardware == "ranchu" ||
                Build.PRODUCT.orEmpty().let { it.contains("sdk") || it.contains("emulator") }
        }
    }
}
