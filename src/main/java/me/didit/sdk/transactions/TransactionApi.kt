/*
 * Submits transaction payloads and fetches transaction state over HTTP, running both on the IO
 * dispatcher. submit sends the payload as JSON, with device fingerprint data merged into the JSON
 * and its headers added, and fetch reads one transaction by id. Both requests go through execute,
 * which turns failures into DiditTransactionException subtypes through transactionError and turns
 * success bodies into a DiditTransactionResult through parseResult. A single OkHttpClient and Gson
 * instance are shared by all calls.
 */
package me.didit.sdk.transactions

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object TransactionApi {

    /**
     * One client is reused for every request, so all calls share its 30s connect and 60s read and
     * write timeouts.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    suspend fun submit(
        baseUrl: String,
        transactionToken: String,
        payload: DiditTransactionPayload
    ): DiditTransactionResult = withContext(Dispatchers.IO) {
        val context = DiditSdk.getApplicationContext()
        // Fingerprint data is merged into the serialized JSON string before the request body is
        // built, so the posted body includes it.
        val payloadJson = DeviceFingerprintTransport.enrichJsonString(gson.toJson(payload), context)
        val requestBody = payloadJson.toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(transactionsUrl(baseUrl))
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Transaction-Token", transactionToken)
        execute(DeviceFingerprintTransport.addHeaders(request, context).build())
    }

    suspend fun fetch(
        baseUrl: String,
        transactionToken: String,
        transactionId: String
    ): DiditTransactionResult = withContext(Dispatchers.IO) {
        val context = DiditSdk.getApplicationContext()
        // The base URL loses its trailing slashes first, so a base ending in "/" with id "abc"
        // gives ".../v1/transactions/abc/" and not a double slash.
        val request = Request.Builder()
            .url(transactionsUrl(baseUrl) + transactionId + "/")
            .get()
            .addHeader("X-Transaction-Token", transactionToken)
        execute(DeviceFingerprintTransport.addHeaders(request, context).build())
    }

    /**
     * trimEnd drops every trailing slash, so "host//" becomes "host".
     */
    fun normalizedBaseUrl(baseUrl: String): String = baseUrl.trimEnd('/')

    private fun transactionsUrl(baseUrl: String): String =
        "${normalizedBaseUrl(baseUrl)}/v1/transactions/"

    private fun execute(request: Request): DiditTransactionResult {
        val response = try {
            // Any exception from the call itself, such as a timeout or connection failure, is
            // wrapped as a Network error.
            okHttpClient.newCall(request).execute()
        } catch (error: Exception) {
            throw DiditTransactionException.Network(error)
        }

        // use closes the response on every path, including the throws. The body is read before the
        // status check so error bodies can feed the exception message.
        response.use {
            val responseBody = it.body?.string()
            if (!it.isSuccessful) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[TransactionApi] ${request.url} failed with status ${it.code}")
                }
                throw transactionError(it.code, responseBody)
            }
            return parseResult(responseBody)
        }
    }

    private fun parseResult(responseBody: String?): DiditTransactionResult {
        // A 2xx response whose body is missing, not JSON or not an object still fails as a Network
        // error.
        val json = parseObject(responseBody)
            ?: throw DiditTransactionException.Network(IllegalStateException("Empty transaction response"))
        // When "transaction_id" is absent, "uuid" is accepted as the id.
        val transactionId = json.string("transaction_id")
            ?: json.string("uuid")
            ?: throw DiditTransactionException.Network(IllegalStateException("Transaction response missing transaction_id"))
        val travelRule = json.obj("travel_rule")
        // An action_required object without a primitive "type" yields no action and is not an
        // error.
        val actionRequired = json.obj("action_required")?.let { action ->
            action.string("type")?.let { type ->
                DiditTransactionActionRequired(
                    type = type,
                    url = action.string("url"),
                    sessionId = action.string("session_id"),
                    sessionToken = action.string("session_token"),
                    status = action.string("status"),
                    widgetSessionId = action.string("widget_session_id"),
                    expiresAt = action.string("expires_at")
                )
            }
        }
        val result = DiditTransactionResult(
            transactionId = transactionId,
            status = json.string("status"),
            travelRuleStatus = json.string("travel_rule_status")
                ?: travelRule?.string("status"),
            actionRequired = actionRequired
        )
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[TransactionApi] ${result.transactionId} status=${result.status} action=${result.actionRequired?.type ?: "none"}")
        }
        return result
    }

    private fun transactionError(statusCode: Int, responseBody: String?): DiditTransactionException {
        val json = parseObject(responseBody)
        // The message is chosen in this order: detail, then message, then the raw body if it is
        // not blank, then for example "HTTP error: 500".
        val detail = json?.string("detail")
            ?: json?.string("message")
        val message = detail
            ?: responseBody?.takeIf { body -> body.isNotBlank() }
            ?: "HTTP error: $statusCode"

        return when (statusCode) {
            400, 422 -> DiditTransactionException.Validation(json.toMap(), message)
            401, 403 -> {
                // Expiry is detected in detail or code. For example, detail null and code
                // "token_expired" gives ExpiredToken, while any other 401 or 403 gives
                // InvalidToken.
                val code = listOfNotNull(detail, json?.string("code")).joinToString(" ")
                if (code.contains("expired", ignoreCase = true)) {
                    DiditTransactionException.ExpiredToken(message)
                } else {
                    DiditTransactionException.InvalidToken(message)
                }
            }
            else -> DiditTransactionException.Network(IllegalStateException(message))
        }
    }

    private fun parseObject(body: String?): JsonObject? {
        if (body == null) return null
        return try {
            // Malformed JSON, arrays and primitives all become null rather than throwing.
            JsonParser.parseString(body)?.takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing key or a JSON null gives null. Numbers and booleans come back as their text form.
     */
    private fun JsonObject.string(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.obj(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    @Suppress("UNCHECKED_CAST")
    private fun JsonObject?.toMap(): Map<String, Any> {
        if (this == null) return emptyMap()
        // This uses Gson's default map conversion, so JSON numbers arrive as Double values.
        return gson.fromJson(this, Map::class.java) as Map<String, Any>
    }
}
