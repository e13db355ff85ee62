package me.didit.sdk.core.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import me.didit.sdk.core.network.ApiConfig
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Detects the user's country (ISO alpha-2) once per session, to preselect it in the document,
 * phone and company screens. The geolocation APIs are tried in order; when none answers, the
 * network or SIM country of the device is used.
 */
object GeolocationManager {

    private val apis = listOf(
        GeoAPIConfig("https://api.country.is/") { body -> jsonString(body, "country") },
        GeoAPIConfig("https://ipapi.co/json/") { body -> jsonString(body, "country_code") },
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    private val mutex = Mutex()
    private var appContext: Context? = null
    private var sessionToken: String? = null

    private val _detectedCountry = MutableStateFlow<String?>(null)
    /** Detected alpha-2 country code, null until detected. */
    val detectedCountry: StateFlow<String?> = _detectedCountry.asStateFlow()

    private val _detectionAttempted = MutableStateFlow(false)
    /** True once a detection has run for the current session, whatever its outcome. */
    val detectionAttempted: StateFlow<Boolean> = _detectionAttempted.asStateFlow()

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** A new session detects again; the same session keeps its result. */
    fun setSessionToken(token: String?) {
        if (token == sessionToken) return
        sessionToken = token
        _detectionAttempted.value = false
        _detectedCountry.value = null
    }

    /** Detects the country once (concurrent callers share the result) and returns it. */
    suspend fun detectCountry(): String? = mutex.withLock {
        if (_detectionAttempted.value) return@withLock _detectedCountry.value
        val country = withContext(Dispatchers.IO) {
            apis.firstNotNullOfOrNull { query(it) } ?: deviceCountry()
        }
        _detectedCountry.value = country
        _detectionAttempted.value = true
        if (SdkLogger.isEnabled) Log.d(SdkLogger.TAG, "[Geolocation] country=$country")
        country
    }

    private fun query(api: GeoAPIConfig): String? = try {
        val request = Request.Builder().url(ApiConfig.hosted(api.url)).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else response.body?.string()?.let(api.extractCountry)?.let(::normalize)
        }
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) Log.w(SdkLogger.TAG, "[Geolocation] ${api.url} failed: ${e.message}")
        null
    }

    private fun deviceCountry(): String? {
        val telephony = appContext?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        return listOf(telephony.networkCountryIso, telephony.simCountryIso).firstNotNullOfOrNull { it?.let(::normalize) }
    }

    private fun normalize(code: String): String? =
        code.trim().uppercase(Locale.ROOT).takeIf { it.length == 2 && it.all(Char::isLetter) }

    private fun jsonString(body: String, key: String): String? = runCatching {
        JsonParser.parseString(body).asJsonObject.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    }.getOrNull()
}
