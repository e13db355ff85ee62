package me.didit.sdk.features.idmethods

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.WalletProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.util.concurrent.TimeUnit

/**
 * Default [IdMethodsTransport] backed by OkHttp. Requests carry the [DeviceFingerprintTransport]
 * headers and body fields and are sent to [ApiConfig] URLs.
 *
 * The API returns `outcome` / `next_action` / `provider` as raw strings; they are mapped to the
 * SDK enums through [LookupOutcome.from] et al.
 *
 * [parseLookup] handles every lookup body shape: pending attempts (`verification_id`), error
 * tails (`next_step` string) and attempt results with an optional completion envelope.
 */
internal object IdMethodsApi : IdMethodsTransport {

    /** Interval between `wallet/status` polls. */
    const val WALLET_STATUS_POLL_INTERVAL_MS: Long = 2_000L

    private const val WALLET_VERIFICATION_ID_PARAM = "wallet_verification_id"

    // 30s connect / 60s read+write, a JSON media type for submissions, and Gson for body
    // serialization.
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    override suspend fun submitLookup(
        sessionToken: String,
        country: String,
        fields: Map<String, String>,
        selfie: String?,
    ): Result<IdLookupResponse> = runApiCall {
        val body = buildMap<String, Any> {
            put("country", country)
            put("fields", fields)
            put("locale", DiditSdk.getLanguageCode())
            // A null selfie omits the key entirely instead of sending JSON null.
            selfie?.let { put("selfie", it) }
        }
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/kyc/id-verification/lookup/"),
            body = body,
            sessionToken = sessionToken,
        )
        parseLookup(executeForJson(request))
    }

    override suspend fun lookupStatus(sessionToken: String): Result<IdLookupResponse> = runApiCall {
        val request = DeviceFingerprintTransport
            .addHeaders(
                Request.Builder()
                    .url(ApiConfig.url("/v1/kyc/id-verification/lookup/status/"))
                    .get()
                    .addHeader("Session-Token", sessionToken),
                DiditSdk.getApplicationContext(),
            )
            .build()
        parseLookup(executeForJson(request))
    }

    // ==================== Lookup parsing ====================

    /** Maps a 200 body of either shape to the [IdLookupResponse] the flow handler switches on. */
    fun parseLookup(json: JsonObject): IdLookupResponse {
        val raw = gson.fromJson(json, IdLookupResponseRaw::class.java)
        // Without an `outcome`, the body is either a pending attempt or a next_step tail.
        val isTerminal = raw.outcome != null
        if (!isTerminal) {
            // Attempt result carrying a verification_id to poll.
            val verificationId = raw.verificationId
            // An empty verification_id is treated as absent and does not produce Pending.
            if (!verificationId.isNullOrEmpty()) return IdLookupResponse.Pending(verificationId)
            // Stable next_step tail.
            val nextStep = raw.nextStep
            if (!nextStep.isNullOrEmpty()) {
                val decoded = gson.fromJson(json, NextStepResponse::class.java)
                return IdLookupResponse.StepAdvanced(decoded)
            }
        }

        // Best-effort decode of the completion body as a next_step tail. A decode error is
        // non-fatal: log it and proceed without the tail.
        var tail: NextStepResponse? = null
        // The tail is attempted only when `valid` is present and non-null.
        val hasValid = json.has("valid") && !json.get("valid").isJsonNull
        if (hasValid) {
            runCatching { gson.fromJson(json, NextStepResponse::class.java) }
                .onFailure { e ->
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[IdMethodsApi] Lookup completion envelope failed to decode: ${e.message}")
                    }
                }
                .onSuccess { tail = it }
        }

        // A body with no outcome, no verification_id and no next_step also lands here, with
        // outcome mapped from null.
        val result = IdLookupResult(
            verificationId = raw.verificationId,
            outcome = LookupOutcome.from(raw.outcome),
            nextAction = LookupNextAction.from(raw.nextAction),
            attemptsUsed = raw.attemptsUsed,
            maxAttempts = raw.maxAttempts,
            nextStepName = raw.nextStep,
            nextStep = tail,
        )
        return IdLookupResponse.Attempt(result)
    }

    // ==================== Wallet ====================

    override suspend fun startWallet(
        sessionToken: String,
        walletId: String,
        country: String,
        device: WalletDevice,
        returnUrl: String?,
    ): Result<WalletStartResult> = runApiCall {
        val body = mapOf(
            "wallet_id" to walletId,
            "country" to country,
            "device" to device.value,
            "return_url" to returnUrl,
            "locale" to DiditSdk.getLanguageCode(),
        )
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/kyc/id-verification/wallet/start/"),
            body = body,
            sessionToken = sessionToken,
        )
        parseWalletStart(executeForJson(request), walletId, device)
    }

    /**
     * `WalletStartResponse`. **Throws** `ApiException` when the 200 body lacks a wallet
     * verification id or a parseable `authorize_url`, so a returned [WalletStartResult] always
     * carries a URL that can be opened.
     */
    fun parseWalletStart(json: JsonObject, walletId: String, device: WalletDevice): WalletStartResult {
        val raw = gson.fromJson(json, WalletStartResponseRaw::class.java)
        // The order matters: the blank check must run before the `!!` on authorizeUrl, and a URL
        // that is present but unparseable also throws.
        val authorizeInvalid = raw.walletVerificationId.isNullOrBlank() ||
            raw.authorizeUrl.isNullOrBlank() ||
            raw.authorizeUrl!!.toHttpUrlOrNull() == null
        if (authorizeInvalid) {
            throw ApiException(
                statusCode = 200,
                message = "Wallet start response is missing a web sign-in to open",
            )
        }
        // The `!!`s hold because the check above threw otherwise. With no provider in the body,
        // walletId fills both WalletProvider fields.
        return WalletStartResult(
            walletVerificationId = raw.walletVerificationId!!,
            provider = raw.provider?.let(WalletProvider::from) ?: WalletProvider(walletId, walletId),
            authorizeUrl = raw.authorizeUrl!!,
            device = device,
        )
    }

    override suspend fun walletStatus(
        sessionToken: String,
        walletVerificationId: String,
    ): Result<WalletStatusResult> = runApiCall {
        // addQueryParameter percent-encodes the id, so any characters in it are safe to pass
        // through.
        val url = ApiConfig.url("/v1/kyc/id-verification/wallet/status/").toHttpUrl()
            .newBuilder()
            .addQueryParameter(WALLET_VERIFICATION_ID_PARAM, walletVerificationId)
            .build()
        val request = DeviceFingerprintTransport
            .addHeaders(
                Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Session-Token", sessionToken),
                DiditSdk.getApplicationContext(),
            )
            .build()
        parseWalletStatus(executeForJson(request))
    }

    /**
     * Single parser for both wallet-status body shapes (`WalletStatusResponse` vs the
     * `{next_step}` tail), tried tail-first: a tail is recognized by a non-empty primitive
     * `next_step` with no `outcome`.
     */
    fun parseWalletStatus(json: JsonObject): WalletStatusResult {
        val hasOutcome = json.has("outcome") && !json.get("outcome").isJsonNull
        // Only a primitive next_step counts as a tail marker.
        val nextStepPrimitive = json.get("next_step")?.takeIf { it.isJsonPrimitive }
        val nextStepString = nextStepPrimitive?.asString
        // An empty next_step string is not a tail, so the body goes to the status parser.
        val carriesNextStepOnly = !hasOutcome && !nextStepString.isNullOrEmpty()
        if (carriesNextStepOnly) {
            return WalletStatusResult.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java))
        }
        val raw = gson.fromJson(json, WalletStatusResponseRaw::class.java)
        // A missing id or provider becomes empty strings rather than failing, so a status body
        // never throws here.
        return WalletStatusResult.Status(
            walletVerificationId = raw.walletVerificationId.orEmpty(),
            provider = raw.provider?.let(WalletProvider::from) ?: WalletProvider("", ""),
            outcome = WalletOutcome.from(raw.outcome),
            nextAction = WalletNextAction.from(raw.nextAction),
            currentStep = raw.currentStep,
        )
    }

    // ==================== Transport plumbing ====================

    /**
     * Builds a JSON POST request carrying the device-fingerprint body fields + header group, the
     * Content-Type, and the Session-Token.
     */
    fun buildJsonRequest(
        url: String,
        body: Map<String, Any?>,
        sessionToken: String,
    ): Request {
        val context = DiditSdk.getApplicationContext()
        // Fingerprint fields are merged into the body before serialization, so the sent JSON holds
        // more keys than the caller's map.
        val enriched = DeviceFingerprintTransport.enrichJsonPayload(body, context)
        val requestBody = OneShotJsonBody(gson.toJson(enriched))
        return DeviceFingerprintTransport.addHeaders(
            Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Session-Token", sessionToken),
            context,
        ).build()
    }

    /**
     * Runs [request] and returns the 200 body as a [JsonObject]. Non-2xx throws [ApiException] with
     * the error message mapped from the body; a body that is not a JSON object throws as well.
     */
    fun executeForJson(request: Request): JsonObject = okHttpClient.newCall(request).execute().use { response ->
        val bodyString = response.body?.string()
        if (!response.isSuccessful) {
            throw ApiException(
                statusCode = response.code,
                message = parseErrorMessage(bodyString, response.code),
            )
        }
        val parsed = bodyString
            ?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }
        if (parsed == null || !parsed.isJsonObject) {
            throw ApiException(statusCode = response.code, message = "Unexpected response body")
        }
        parsed.asJsonObject
    }

    private fun parseErrorMessage(responseBody: String?, statusCode: Int): String {
        val fallback = "Request failed with status $statusCode"
        if (responseBody == null) return fallback
        return try {
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(responseBody, Map::class.java) as? Map<String, Any>
            // `detail` wins if it is a string; otherwise the first `non_field_errors` entry is
            // used. For {"non_field_errors":["a","b"]} the message is "a".
            map?.get("detail") as? String
                ?: (map?.get("non_field_errors") as? List<*>)?.firstOrNull()?.toString()
                ?: fallback
        } catch (e: Exception) {
            // Malformed or non-object error bodies fall back to the status-code message instead of
            // masking the HTTP error.
            fallback
        }
    }

    /** Converts a blocking transport call into a [Result] on the IO dispatcher. */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsApi] API error ${e.statusCode}: ${e.message}")
            }
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsApi] Network error: ${e.message}")
            }
            Result.failure(e)
        }
    }

    /** A JSON [RequestBody] that can only be written once per built [Request]. */
    private class OneShotJsonBody(json: String) : RequestBody() {
        /**
         * Encoded once, so contentLength() is the UTF-8 byte count, not the character count: "é"
         * counts as 2 bytes.
         */
        private val bytes = json.toByteArray(Charsets.UTF_8)
        override fun contentType(): MediaType = jsonMediaType
        override fun contentLength(): Long = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
            sink.write(bytes)
        }
        /**
         * OkHttp will not transmit this body a second time, so the call is not retried by
         * resending it.
         */
        override fun isOneShot(): Boolean = true
    }
}
