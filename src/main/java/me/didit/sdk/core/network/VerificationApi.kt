/*
 * Sends the phone and email code-verification requests as JSON POSTs and turns each reply into a
 * Kotlin Result. Each public call builds a field map and passes it to buildJsonRequest, which adds
 * device fingerprint data from DeviceFingerprintTransport and the session token header. The
 * request then runs on the shared OkHttp client, and handleResponse decodes the reply. Non-2xx or
 * empty replies become ApiException, with a message taken from the server's error JSON by
 * parseErrorMessage. runApiCall catches that and any other exception, logs it when SdkLogger is
 * enabled, and returns Result.failure. The two send steps return their own response types, while
 * both check steps return NextStepResponse.
 */
package me.didit.sdk.core.network

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP client for the phone and email verification steps.
 */
internal object VerificationApi {

    /**
     * One client is shared by all four calls, so they use the same connection pool. A slow server
     * can hold a request for up to 30 seconds to connect plus 60 seconds per read or write.
     */
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    // ──────────────────────────────────────────────────────────────
    // Phone Verification
    // ──────────────────────────────────────────────────────────────

    /**
     * Sends a verification code to the provided phone number.
     */
    suspend fun phoneVerify(
        sessionToken: String,
        phoneNumber: String,
        locale: String,
        preferredChannel: String,
        deviceId: String,
    ): Result<PhoneVerifyResponse> = runApiCall {
        // Only the send step for phone carries the device and platform fields. The other three
        // bodies hold just the user's identifier, the locale and, for checks, the code.
        val body = mapOf(
            "phone_number" to phoneNumber,
            "locale" to locale,
            "preferred_channel" to preferredChannel,
            "device_id" to deviceId,
            "device_platform" to "android",
            "device_model" to Build.MODEL,
            "os_version" to Build.VERSION.RELEASE,
            "app_version" to "1.0.0",
        )

        val request = buildJsonRequest(
            ApiConfig.url("/v1/phone/verify/"),
            body, sessionToken, deviceId,
        )
        // execute() is the blocking OkHttp call, so this runs synchronously on whatever thread
        // resumes the coroutine.
        val response = okHttpClient.newCall(request).execute()
        // A non-2xx status throws here, and runApiCall turns that into Result.failure instead of
        // letting it escape.
        handleResponse(response, PhoneVerifyResponse::class.java)
    }

    /**
     * Checks the phone verification code entered by the user.
     */
    suspend fun phoneVerifyCheck(
        sessionToken: String,
        phoneNumber: String,
        code: String,
        locale: String,
        deviceId: String,
    ): Result<NextStepResponse> = runApiCall {
        // The code is sent with the same phone number used in phoneVerify, so the server can match
        // them.
        val body = mapOf(
            "phone_number" to phoneNumber,
            "code" to code,
            "locale" to locale,
        )

        val request = buildJsonRequest(
            ApiConfig.url("/v1/phone/verify/check/"),
            body, sessionToken, deviceId,
        )
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    // ──────────────────────────────────────────────────────────────
    // Email Verification
    // ──────────────────────────────────────────────────────────────

    /**
     * Sends a verification code to the provided email.
     */
    suspend fun emailVerify(
        sessionToken: String,
        email: String,
        locale: String,
        deviceId: String,
    ): Result<EmailVerifyResponse> = runApiCall {
        val body = mapOf(
            "email" to email,
            "locale" to locale,
        )

        val request = buildJsonRequest(
            ApiConfig.url("/v1/email/verify/"),
            body, sessionToken, deviceId,
        )
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, EmailVerifyResponse::class.java)
    }

    /**
     * Checks the email verification code entered by the user.
     */
    suspend fun emailVerifyCheck(
        sessionToken: String,
        email: String,
        code: String,
        locale: String,
        deviceId: String,
    ): Result<NextStepResponse> = runApiCall {
        val body = mapOf(
            "email" to email,
            "code" to code,
            "locale" to locale,
        )

        val request = buildJsonRequest(
            ApiConfig.url("/v1/email/verify/check/"),
            body, sessionToken, deviceId,
        )
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    // ──────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────

    /**
     * Builds an HTTP POST request with JSON body and required headers.
     */
    internal fun buildJsonRequest(
        url: String,
        body: Map<String, Any?>,
        sessionToken: String,
        deviceId: String
    ): Request {
        val context = DiditSdk.getApplicationContext()
        // The map is enriched before serialization, so the fingerprint fields end up in the same
        // JSON object as the caller's keys.
        val enriched = DeviceFingerprintTransport.enrichJsonPayload(body, context)
        val jsonBody = gson.toJson(enriched)
        val requestBody = jsonBody.toRequestBody(jsonMediaType)

        val builder = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)

        // DeviceFingerprintTransport may add more headers to the builder before build() freezes
        // the request.
        return DeviceFingerprintTransport.addHeaders(builder, context, deviceId).build()
    }

    /**
     * Processes the HTTP response, throwing an [ApiException] on failure.
     */
    internal fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // The body is read once, before the status check, because string() consumes the stream and
        // the error path needs the text too.
        val body = response.body?.string()

        if (!response.isSuccessful) {
            val errorMessage = parseErrorMessage(body, response.code)
            throw ApiException(response.code, errorMessage)
        }

        // This is reached only on success, so an empty successful reply is still reported as an
        // ApiException with the real status code.
        if (body == null) {
            throw ApiException(response.code, "Empty response body")
        }

        // Gson maps JSON keys to fields of clazz by reflection. Keys the class lacks are ignored.
        return gson.fromJson(body, clazz)
    }

    /**
     * Extracts the error message from the response body.
     */
    private fun parseErrorMessage(responseBody: String?, statusCode: Int): String {
        if (responseBody == null) return "Request failed with status $statusCode"
        return try {
            @Suppress("UNCHECKED_CAST")
            val errorMap = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any>
            // Precedence is detail, then the first entry of the phone_number, email or code list.
            // For example, a 400 with {"code":["Invalid code"]} yields "Invalid code", while
            // {"foo":1} falls through to "Request failed with status 400".
            errorMap?.get("detail") as? String
                ?: (errorMap?.get("phone_number") as? List<*>)?.firstOrNull()?.toString()
                ?: (errorMap?.get("email") as? List<*>)?.firstOrNull()?.toString()
                ?: (errorMap?.get("code") as? List<*>)?.firstOrNull()?.toString()
                ?: "Request failed with status $statusCode"
        } catch (_: Exception) {
            "Request failed with status $statusCode"
        }
    }

    /**
     * Wraps a network call in [Result] with error logging.
     */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[VerificationApi] API error ${e.statusCode}: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[VerificationApi] Network error: ${e.message}")
            Result.failure(e)
        }
    }
}
