/*
 * Sends NFC passport results, or a request to skip NFC, to the backend and returns the server's
 * next step. Each call builds a JSON map and lets DeviceFingerprintTransport add to the payload
 * and headers. It then runs the request synchronously on the IO dispatcher and checks the result
 * the same way for both calls. A non-success status becomes NfcApiException with the HTTP code,
 * and a null body or a response whose valid flag is false becomes NfcApiException with code 0. The
 * singleton shares one Gson and one OkHttpClient across all calls.
 */
package me.didit.sdk.features.nfc

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcDataGroups
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Raw API client for NFC (ePassport) chip operations.
 */
internal object NfcApiClient {

    /**
     * Used both to serialize request maps and to deserialize NextStepResponse bodies.
     */
    private val gson = Gson()

    /**
     * A call that exceeds these limits makes execute throw an IOException, which is not wrapped in
     * NfcApiException.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Upload NFC passport data to the server as a JSON body.
     */
    suspend fun uploadNfc(
        sessionToken: String,
        nfcData: NfcReadResult,
        context: Context
    ): NextStepResponse = withContext(Dispatchers.IO) {
        val url = ApiConfig.url("/v1/kyc/epassport/")

        // Only DG1, DG2, DG7 and DG11 are sent, passed by position. Other groups in nfcData.dgs
        // are dropped, and a missing one is passed as null.
        val body = mapOf(
            "dgs" to NfcDataGroups(
                nfcData.dgs["DG1"],
                nfcData.dgs["DG2"],
                nfcData.dgs["DG7"],
                nfcData.dgs["DG11"]
            ),
            "sod" to nfcData.sod
        )
        // The map is enriched before serialization, so whatever enrichJsonPayload adds ends up in
        // the same JSON body.
        val jsonBody = gson.toJson(
            DeviceFingerprintTransport.enrichJsonPayload(body, context)
        )

        val requestBuilder = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .addHeader("Session-Token", sessionToken)
            .addHeader("Content-Type", "application/json")

        // Add auth + SDK metadata headers
        val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[NfcApiClient] Uploading NFC data to $url")

        // execute blocks the calling thread, which is why the whole function runs inside
        // withContext(Dispatchers.IO).
        val response = okHttpClient.newCall(request).execute()
        // The body is read once into a string and reused for both error extraction and success
        // parsing, since an OkHttp body can be consumed only once.
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            val errorDetail = extractErrorDetail(responseBody)
            // A 400 status with the body {"detail":"Bad SOD"} throws "Bad SOD" with code 400. A
            // 500 status with a non-JSON body throws "NFC upload failed (500)".
            val message = errorDetail ?: "NFC upload failed (${response.code})"
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcApiClient] Upload failed: $message")
            throw NfcApiException(message, response.code)
        }

        if (responseBody == null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcApiClient] Empty response body")
            // Code 0 marks failures that did not come from a non-success HTTP status.
            throw NfcApiException("Empty response", 0)
        }

        val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
        // A success status alone is not accepted; the parsed valid flag must also be true.
        if (!nextStepResponse.valid) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcApiClient] Response invalid")
            throw NfcApiException("Invalid response", 0)
        }

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[NfcApiClient] Upload successful, next step: ${nextStepResponse.nextStepEnum}")
        nextStepResponse
    }

    /**
     * Skip NFC reading.
     * POST /v1/kyc/epassport/skip/ with sessionToken
     */
    suspend fun skipNfc(sessionToken: String, context: Context): NextStepResponse = withContext(Dispatchers.IO) {
        val url = ApiConfig.url("/v1/kyc/epassport/skip/")

        // The skip payload carries only the SDK's current language code before enrichment.
        val body = mapOf("locale" to DiditSdk.getLanguageCode())
        val jsonBody = gson.toJson(
            DeviceFingerprintTransport.enrichJsonPayload(body, context)
        )

        val requestBuilder = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody("application/json".toMediaType()))
            .addHeader("Session-Token", sessionToken)
            .addHeader("Content-Type", "application/json")

        val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[NfcApiClient] Skipping NFC at $url")

        val response = okHttpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            val errorDetail = extractErrorDetail(responseBody)
            val message = errorDetail ?: "NFC skip failed (${response.code})"
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcApiClient] Skip failed: $message")
            throw NfcApiException(message, response.code)
        }

        if (responseBody == null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcApiClient] Empty response body")
            throw NfcApiException("Empty response", 0)
        }

        val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
        if (!nextStepResponse.valid) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcApiClient] Skip response invalid")
            throw NfcApiException("Invalid response", 0)
        }

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[NfcApiClient] Skip successful, next step: ${nextStepResponse.nextStepEnum}")
        nextStepResponse
    }

    // Reads the "detail" field of a JSON error body; null if absent or unparsable.
    private fun extractErrorDetail(responseBody: String?): String? {
        if (responseBody == null) return null
        return try {
            // If the body is not a JSON object, asJsonObject throws, and if detail is not a
            // primitive, asString throws. Both are caught and yield null, so the caller uses its
            // generic message instead.
            JsonParser.parseString(responseBody).asJsonObject["detail"]?.asString
        } catch (_: Exception) { null }
    }
}
