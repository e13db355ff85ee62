/*
 * Sends messages to Android's log under one tag at four levels, but only while isEnabled is true.
 */
package me.didit.sdk.core.utils

/**
 * SDK logger that only writes when isEnabled is set.
 */
object SdkLogger {

    const val TAG = "DiditSDK"

    var isEnabled: Boolean = false

    /**
     * The message lambda runs only when logging is on, so its string is never built while
     * isEnabled is false.
     */
    inline fun error(message: () -> String) {
        if (isEnabled) android.util.Log.e(TAG, message())
    }

    inline fun warning(message: () -> String) {
        if (isEnabled) android.util.Log.w(TAG, message())
    }

    inline fun info(message: () -> String) {
        if (isEnabled) android.util.Log.i(TAG, message())
    }

    inline fun debug(message: () -> String) {
        if (isEnabled) android.util.Log.d(TAG, message())
    }
}
