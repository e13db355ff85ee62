/*
 * Sends KYB requests to the backend over one shared OkHttp client and returns each outcome as a
 * Kotlin Result. Each public method builds its URL, serializes a payload with Gson or assembles a
 * multipart form, and adds the Session-Token header plus whatever DeviceFingerprintTransport
 * contributes. The request then runs with execute(), and handleResponse turns a non-2xx status or
 * a missing body into an ApiException, or else parses the body into the requested class.
 * runApiCall wraps every method body, so thrown exceptions come back as failed Results instead of
 * propagating to callers.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailResponse
import me.didit.sdk.models.kyb.KybSubmitPayload
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * KYB API client with suspend functions.
 *
 * Every call passes through `runApiCall`, which turns API and IO errors
 * into a failed `Result`.
 */
internal object KybApi {

    /**
     * All calls share this client: connecting may take up to 30 seconds, and reading or writing up
     * to 60 seconds each.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The same Gson instance serializes request payloads and parses response bodies.
     */
    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /** POST /v1/kyb/search/ */
    suspend fun kybSearch(
        sessionToken: String,
        payload: KybSearchPayload,
        nodeId: String? = null,
    ): Result<KybSearchResponse> = runApiCall {
        // kybUrl appends the encoded node id, so nodeId "a b" gives
        // ".../v1/kyb/search/?node_id=a+b".
        val url = kybUrl(ApiConfig.url("/v1/kyb/search/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        // execute() blocks the calling thread until the response arrives, because nothing here
        // switches to another dispatcher.
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybSearchResponse::class.java)
    }

    /** GET /v1/kyb/search/status/ */
    suspend fun kybSearchStatus(
        sessionToken: String,
        nodeId: String? = null,
    ): Result<KybSearchResponse> = runApiCall {
        // A GET has no body to enrich, so fingerprint data reaches this request only through the
        // headers added below.
        val context = DiditSdk.getApplicationContext()
        val requestBuilder = Request.Builder()
            .url(kybUrl(ApiConfig.url("/v1/kyb/search/status/"), nodeId))
            .get()
            .addHeader("Session-Token", sessionToken)
        val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybSearchResponse::class.java)
    }

    /** POST /v1/kyb/select/ */
    suspend fun kybSelect(
        sessionToken: String,
        payload: KybSelectPayload,
        nodeId: String? = null,
    ): Result<KybCheckResponse> = runApiCall {
        val url = kybUrl(ApiConfig.url("/v1/kyb/select/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybCheckResponse::class.java)
    }

    /** POST /v1/kyb/submit/ */
    suspend fun kybSubmit(
        sessionToken: String,
        payload: KybSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> = runApiCall {
        val url = kybUrl(ApiConfig.url("/v1/kyb/submit/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    /** POST /v1/kyb/key-people/ — submit key people. */
    suspend fun kybSubmitKeyPeople(
        sessionToken: String,
        payload: KybKeyPeopleSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> = runApiCall {
        val url = kybUrl(ApiConfig.url("/v1/kyb/key-people/"), nodeId)
        val body = gson.toJson(payload)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    /** POST /v1/kyb/documents/ — multipart upload of documents. */
    suspend fun kybUploadDocuments(
        sessionToken: String,
        documents: List<File>,
        nodeId: String? = null,
        locale: String? = null,
    ): Result<KybDocumentUploadResponse> = runApiCall {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Each file becomes its own part under the same field name "documents", so the server
        // receives repeated parts in list order.
        documents.forEach { file ->
            val mediaType = when {
                // Extension checks ignore case, so "SCAN.PDF" is sent as application/pdf.
                file.name.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
                file.name.endsWith(".png", ignoreCase = true) -> "image/png"
                // Any other name, including ".jpg" or a name with no extension, falls through to
                // image/jpeg.
                file.name.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }.toMediaType()
            multipartBuilder.addFormDataPart("documents", file.name, file.asRequestBody(mediaType))
        }
        // Unlike kybSendPartyEmail, no SDK language fallback is applied here, so a null locale
        // omits the field entirely.
        if (locale != null) {
            multipartBuilder.addFormDataPart("locale", locale)
        }
        val context = DiditSdk.getApplicationContext()
        // Fingerprint data goes into the form parts here and into the headers below, because
        // multipart bodies cannot go through enrichJsonString.
        DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

        val requestBuilder = Request.Builder()
            .url(kybUrl(ApiConfig.url("/v1/kyb/documents/"), nodeId))
            .post(multipartBuilder.build())
            .addHeader("Session-Token", sessionToken)
        val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybDocumentUploadResponse::class.java)
    }

    /** POST /v1/kyb/send-party-email/ */
    suspend fun kybSendPartyEmail(
        sessionToken: String,
        payload: KybSendPartyEmailPayload,
    ): Result<KybSendPartyEmailResponse> = runApiCall {
        // Fall back to the SDK language when no locale is given.
        val withLocale = if (payload.locale == null) {
            // Only a null locale is replaced, so any value the caller set explicitly is sent
            // unchanged.
            payload.copy(locale = DiditSdk.getLanguageCode())
        } else {
            payload
        }
        // This endpoint never receives a node_id query parameter.
        val url = ApiConfig.url("/v1/kyb/send-party-email/")
        val body = gson.toJson(withLocale)
        val request = buildJsonRequest(url, body, sessionToken)
        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, KybSendPartyEmailResponse::class.java)
    }

    // ═══ Internal helpers ═════════════════════════════════════

    /** Build a KYB URL with optional `node_id` query param. */
    private fun kybUrl(base: String, nodeId: String?): String {
        // Null, empty or whitespace-only ids leave the URL unchanged. Because "?" is appended
        // directly, base must not already carry a query string.
        if (nodeId.isNullOrBlank()) return base
        val encoded = URLEncoder.encode(nodeId, "UTF-8")
        return "$base?node_id=$encoded"
    }

    private fun buildJsonRequest(
        url: String,
        body: String,
        sessionToken: String,
    ): Request {
        val context = DiditSdk.getApplicationContext()
        // The string sent is the enriched one, not the raw Gson output, so fingerprint fields
        // become part of the JSON body.
        val enrichedBody = DeviceFingerprintTransport.enrichJsonString(body, context)
        val requestBuilder = Request.Builder()
            .url(url)
            .post(enrichedBody.toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)
        // addHeaders returns the builder, so the extra headers are in place before build() creates
        // the immutable Request.
        return DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()
    }

    private fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // string() consumes the body and can be read only once, so the text is captured here and
        // reused for both the error path and the success path.
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybApi] Response ${response.code}: $responseBody")
            }
            // The status code, a readable message and any parsed error code are all taken from the
            // same raw text and carried in the thrown ApiException.
            val message = ApiErrorBody.message(responseBody, response.code)
            val parsedCode = ApiErrorCodes.parse(responseBody)
            throw ApiException(response.code, message, parsedCode)
        }

        // This case is a successful status that arrived without a body.
        if (responseBody == null) {
            throw ApiException(response.code, "Empty response body")
        }

        // A malformed body makes Gson throw something other than ApiException, so runApiCall logs
        // it under "Network error".
        return gson.fromJson(responseBody, clazz)
    }

    /**
     * Wrap any KYB call into a `Result`. Network, parse and API errors all
     * end up as a failed `Result`.
     */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> {
        // Logging happens only when SdkLogger is enabled. Every exception ends up as
        // Result.failure either way, so callers must inspect the Result.
        return try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybApi] API error ${e.statusCode}: ${e.message}")
            }
            Result.failure(e)
        } catch (e: Exception) {
            // This catch-all comes after the ApiException branch so that status codes are logged
            // for API errors and only other failures reach it.
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybApi] Network error: ${e.message}")
            }
            Result.failure(e)
        }
    }
}
