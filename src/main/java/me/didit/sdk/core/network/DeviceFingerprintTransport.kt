/*
 * Attaches device identification to OkHttp requests as headers on a Request.Builder, as a
 * multipart form part, or as a fingerprint_v2 entry merged into a JSON map or JSON string body,
 * with the identifiers drawn from DeviceIdentifier. With a null Context, only the fallback device
 * id and model headers are added, and the body helpers return their input unchanged.
 */
package me.didit.sdk.core.network

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonParser
import me.didit.sdk.core.utils.DeviceIdentifier
import okhttp3.MultipartBody
import okhttp3.Request

object DeviceFingerprintTransport {

    private val gson = Gson()

    fun addHeaders(
        builder: Request.Builder,
        context: Context?,
        fallbackDeviceId: String? = null,
    ): Request.Builder {
        // A non-null id from DeviceIdentifier overrides the fallback; when it returns null, the
        // fallback stays.
        var resolvedDeviceId = fallbackDeviceId
        context?.let { appContext ->
            DeviceIdentifier.getDeviceId(appContext)?.let { resolvedDeviceId = it }
        }

        // Blank ids are skipped so no empty header goes out; the same id is sent under two header
        // names.
        resolvedDeviceId?.takeIf { it.isNotBlank() }?.let { deviceId ->
            builder.addHeader("device_id", deviceId)
            builder.addHeader("X-Didit-FP-Legacy", deviceId)
        }
        if (!Build.MODEL.isNullOrBlank()) {
            builder.addHeader("X-Didit-Device-Model", Build.MODEL)
        }

        context?.let { appContext ->
            builder.addHeader("X-Didit-PID", DeviceIdentifier.getPersistentDeviceId(appContext))
            builder.addHeader("X-Didit-FP-V2", "1")
            builder.addHeader("X-Didit-FP-Hash", DeviceIdentifier.compositeHash())

            DeviceIdentifier.ssaid(appContext)?.let { ssaid ->
                builder.addHeader("X-Didit-SSAID", ssaid)
            }
            DeviceIdentifier.widevineId()?.let { widevine ->
                builder.addHeader("X-Didit-Widevine", widevine)
            }
        }

        return builder
    }

    fun addMultipartPayload(builder: MultipartBody.Builder, context: Context?) {
        if (context == null) return
        builder.addFormDataPart("fingerprint_v2", payloadJson(context))
    }

    fun enrichJsonPayload(
        payload: Map<String, Any?>,
        context: Context?,
    ): Map<String, Any?> {
        // An existing fingerprint_v2 entry is kept, not overwritten, and the plus operator builds
        // a new map, leaving the caller's map as it was.
        if (context == null || payload.containsKey("fingerprint_v2")) return payload
        return payload + ("fingerprint_v2" to DeviceIdentifier.makePayload(context))
    }

    fun enrichJsonString(body: String, context: Context?): String {
        if (context == null) return body
        return try {
            val root = JsonParser.parseString(body)
            // Non-object JSON such as an array returns the body as given, as does any parse
            // failure caught below.
            if (!root.isJsonObject) return body
            val obj = root.asJsonObject
            if (!obj.has("fingerprint_v2")) {
                obj.add("fingerprint_v2", gson.toJsonTree(DeviceIdentifier.makePayload(context)))
            }
            // Re-serialising may change spacing compared with the input even when no entry was
            // added.
            gson.toJson(obj)
        } catch (_: Exception) {
            body
        }
    }

    fun payloadJson(context: Context): String =
        gson.toJson(DeviceIdentifier.makePayload(context))
}
