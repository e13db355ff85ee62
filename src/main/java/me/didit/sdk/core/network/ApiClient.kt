package me.didit.sdk.core.network

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton API client for making network requests.
 *
 * ## Usage
 * ```kotlin
 * // Initialize with context (usually from Application or Activity)
 * ApiClient.initialize(context)
 *
 * // Set session token
 * ApiClient.setSessionToken("token")
 *
 * // Create service
 * val service = ApiClient.createService(VerificationService::class.java)
 * ```
 */
object ApiClient {

    private var retrofit: Retrofit? = null
    private var headerInterceptor: HeaderInterceptor? = null

    /**
     * Check if the client has been initialized.
     */
    val isInitialized: Boolean
        get() = retrofit != null

    /**
     * Initialize the API client with the application context.
     *
     * @param context Application or Activity context
     */
    fun initialize(context: Context) {
        // The application context is kept rather than the one passed in, so a passed Activity is
        // not retained by this singleton.
        val appContext = context.applicationContext

        // Kept in a field so setSessionToken can change the token on the live client. Calling
        // initialize again replaces it, which drops any token set earlier.
        headerInterceptor = HeaderInterceptor(appContext)

        val okHttpBuilder = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(headerInterceptor!!)
            // The brilelia.hosts setting is applied per request, so it holds even when set after
            // this client was built.
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(request.newBuilder().url(ApiConfig.hosted(request.url.toString())).build())
            }

        // Add logging interceptor only when debug is enabled
        if (SdkLogger.isEnabled) {
            // The check is repeated for each message, so disabling SdkLogger later silences output
            // even though this interceptor stays installed.
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "HTTP: $message")
                }
            }.apply {
                // BODY level writes the headers and full bodies of every request and response to
                // Logcat.
                level = HttpLoggingInterceptor.Level.BODY
            }
            okHttpBuilder.addInterceptor(loggingInterceptor)
        }

        val okHttpClient = okHttpBuilder.build()

        // Retrofit rejects a base URL that does not end in "/", so the slash is appended here.
        retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl + "/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "ApiClient initialized with base URL: ${ApiConfig.baseUrl}")
        }
    }

    /**
     * Set the session token for authenticated requests.
     *
     * @param token The session token, or null to clear
     */
    fun setSessionToken(token: String?) {
        // Before initialize or after reset there is no interceptor, so the token is dropped and
        // getSessionToken returns null.
        headerInterceptor?.sessionToken = token
        if (token != null) {
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "Session token updated")
            }
        } else {
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "Session token cleared")
            }
        }
    }

    /**
     * Get the current session token.
     */
    fun getSessionToken(): String? {
        return headerInterceptor?.sessionToken
    }

    /**
     * Create a Retrofit service interface.
     *
     * @param serviceClass The service interface class
     * @return The service instance
     * @throws IllegalStateException if not initialized
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // Null until initialize runs, and again after reset.
        val client = retrofit
            ?: throw IllegalStateException(
                "ApiClient must be initialized before creating services. " +
                "Call ApiClient.initialize(context) first."
            )
        return client.create(serviceClass)
    }

    /**
     * Reset the client (for testing or re-initialization).
     *
     * @suppress
     */
    internal fun reset() {
        // Services created earlier keep the old client. A later initialize starts with no session
        // token.
        retrofit = null
        headerInterceptor = null
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "ApiClient reset")
        }
    }
}
