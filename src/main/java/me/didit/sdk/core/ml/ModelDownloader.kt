package me.didit.sdk.core.ml

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Downloads and caches the TFLite model at runtime.
 */
object ModelDownloader {

    private const val MAX_DOWNLOAD_ATTEMPTS = 3
    private const val RETRY_BASE_DELAY_MS = 400L
    private const val CACHE_DIR = "DiditModels"
    private const val DOCUMENT_MODEL_FILENAME = "model_float16_5.tflite"
    private const val FACE_MODEL_FILENAME = "blaze_face_short_range.tflite"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Per-filename lock. Concurrent callers for the same model share one
     * download; the check runs inside the lock so the winner's result is reused.
     */
    private val downloadLocks = mutableMapOf<String, Mutex>()

    private fun lockFor(filename: String): Mutex = synchronized(downloadLocks) {
        downloadLocks.getOrPut(filename) { Mutex() }
    }

    /**
     * Get the document model file, downloading if necessary.
     * @return File containing the TFLite document model, or null if unavailable
     */
    suspend fun ensureModelAvailable(
        context: Context,
        forceRefresh: Boolean = false,
    ): File? = ensureAvailable(cacheDirFor(context), DOCUMENT_MODEL_FILENAME, forceRefresh)

    /**
     * Get the BlazeFace short-range face model file, downloading if necessary.
     * @return File containing the TFLite face model, or null if unavailable
     */
    suspend fun ensureFaceModelAvailable(
        context: Context,
        forceRefresh: Boolean = false,
    ): File? = ensureAvailable(cacheDirFor(context), FACE_MODEL_FILENAME, forceRefresh)

    private fun cacheDirFor(context: Context): File =
        File(context.cacheDir, CACHE_DIR)

    /**
     * @param forceRefresh When true, any cached copy of [filename] is deleted
     *   before the check, so the model is re-downloaded instead of served stale.
     * @param baseUrl Base URL the model is fetched from; defaults to [ApiConfig.webUrl].
     */
    internal suspend fun ensureAvailable(
        cacheDir: File,
        filename: String,
        forceRefresh: Boolean = false,
        baseUrl: String = ApiConfig.webUrl,
    ): File? {
        return lockFor(filename).withLock {
            val existingFile = File(cacheDir, filename)

            if (forceRefresh && existingFile.exists()) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[ModelDownloader] Discarding cached $filename before re-download")
                }
                existingFile.delete()
            }

            if (existingFile.exists() && existingFile.length() > 0) {
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[ModelDownloader] Using cached model: ${existingFile.absolutePath} (${existingFile.length()} bytes)")
                }
                return@withLock existingFile
            }

            // Bounded retry with exponential backoff.
            var lastError: String? = null
            for (attempt in 0 until MAX_DOWNLOAD_ATTEMPTS) {
                try {
                    val result = downloadModel(existingFile, filename, baseUrl)
                    if (result != null) return@withLock result
                    lastError = "download produced no file"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e.message ?: e.javaClass.simpleName
                }
                if (attempt < MAX_DOWNLOAD_ATTEMPTS - 1) {
                    delay(RETRY_BASE_DELAY_MS shl attempt)
                }
            }

            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[ModelDownloader] Failed to download $filename after $MAX_DOWNLOAD_ATTEMPTS attempts: $lastError")
            }
            null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun downloadModel(targetFile: File, filename: String, baseUrl: String): File? {
        val url = "$baseUrl/$filename"
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[ModelDownloader] Downloading model from: $url")
        }

        // Ensure cache directory exists
        targetFile.parentFile?.mkdirs()

        val request = Request.Builder().url(url).build()
        val response = httpClient.newCall(request).execute()

        if (!response.isSuccessful) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[ModelDownloader] Download failed: HTTP ${response.code}")
            }
            response.close()
            return null
        }

        val body: ResponseBody = response.body ?: run {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[ModelDownloader] Download failed: empty response body")
            }
            response.close()
            return null
        }

        // Download to temp file first, then rename (atomic)
        val tempFile = try {
            File.createTempFile(filename, ".tmp", targetFile.parentFile)
        } catch (e: Exception) {
            response.close()
            throw e
        }
        try {
            val total = body.contentLength()
            var downloaded = 0L

            tempFile.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead

                        if (total > 0) {
                            val progress = (downloaded * 100 / total).toInt()
                            if (progress % 20 == 0 && SdkLogger.isEnabled) {
                                Log.d("DiditSDK", "[ModelDownloader] Download progress: $progress%")
                            }
                        }
                    }
                }
            }

            // A Content-Length mismatch means the body was truncated.
            // Reject before rename so a truncated response is never cached.
            if (total > 0 && downloaded != total) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[ModelDownloader] Truncated download for $filename: $downloaded of $total bytes")
                }
                tempFile.delete()
                return null
            }

            // Atomic rename
            if (tempFile.renameTo(targetFile)) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[ModelDownloader] Model downloaded successfully: ${targetFile.length()} bytes")
                }
                return targetFile
            } else {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[ModelDownloader] Failed to rename temp file")
                }
                tempFile.delete()
                return null
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[ModelDownloader] Download error: ${e.message}")
            }
            tempFile.delete()
            return null
        } finally {
            response.close()
        }
    }

    /**
     * Delete only the cached face model, so the next [ensureFaceModelAvailable]
     * re-downloads a fresh copy.
     */
    fun clearFaceModelCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val faceFile = File(cacheDir, FACE_MODEL_FILENAME)
        if (faceFile.exists()) {
            faceFile.delete()
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[ModelDownloader] Face model cache cleared")
            }
        }
    }

    /**
     * Delete all cached models.
     */
    fun clearCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        if (cacheDir.exists()) {
            cacheDir.deleteRecursively()
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[ModelDownloader] Cache cleared")
            }
        }
    }
}
