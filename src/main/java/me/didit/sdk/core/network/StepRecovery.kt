/*
 * Decides how to react to a failed request and re-reads the session's current step from the
 * server, retrying with growing waits. classify walks the error's cause chain to separate failures
 * to reach the server from replies the server sent, and shouldRecoverAfterPostFailure narrows that
 * to a yes or no. refreshCurrentStepUntilSuccess wraps fetchCurrentStep in untilAnswered, which
 * retries until it gets a step or the wait budget runs out. Each successful fetch also stores the
 * step in the SDK's shared session state.
 */
package me.didit.sdk.core.network

import android.util.Log

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.UnknownHostException
import java.net.UnknownServiceException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import kotlinx.coroutines.delay

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

internal object StepRecovery {

    enum class PostFailureOutcome {
        CONNECTION_FAILED,
        RECOVER_SESSION,
        REPORT_ERROR,
    }

    private const val BASE_DELAY_MS = 5_000L
    private const val DELAY_INCREMENT_MS = 2_000L

    private const val RECOVERY_BUDGET_MS = 90_000L

    private const val MAX_CAUSE_DEPTH = 8

    /**
     * The order of the checks matters. A connection failure anywhere in the cause chain wins, even
     * inside an ApiException. Only 4xx ApiExceptions are reported, while other statuses and
     * non-API errors lead to recovery.
     */
    fun classify(error: Throwable): PostFailureOutcome = when {
        isConnectionPhaseFailure(error) -> PostFailureOutcome.CONNECTION_FAILED
        error !is ApiException -> PostFailureOutcome.RECOVER_SESSION
        error.statusCode in 400..499 -> PostFailureOutcome.REPORT_ERROR
        else -> PostFailureOutcome.RECOVER_SESSION
    }

    private fun isConnectionPhaseFailure(error: Throwable): Boolean {
        var cur: Throwable? = error
        // Walks at most MAX_CAUSE_DEPTH links, so a long or cyclic cause chain still ends with
        // false.
        repeat(MAX_CAUSE_DEPTH) {
            val c = cur ?: return false
            if (c is UnknownHostException ||
                c is ConnectException ||
                c is NoRouteToHostException ||
                c is PortUnreachableException ||
                c is UnknownServiceException ||
                // TLS handshake or peer verification failed.
                c is SSLHandshakeException ||
                c is SSLPeerUnverifiedException
            ) {
                return true
            }
            // A cause that points to itself becomes null, which ends the walk at the null check
            // above.
            cur = c.cause.takeIf { it !== c }
        }
        return false
    }

    fun shouldRecoverAfterPostFailure(error: Throwable): Boolean =
        classify(error) == PostFailureOutcome.RECOVER_SESSION

    /**
     * Every exception, including a missing API service, is logged and turned into null, so callers
     * see any failure only as null.
     */
    suspend fun fetchCurrentStep(reason: String): SessionStepData? = try {
        val response = DiditSdk.getApiService()?.getSessionStep(DiditSdk.getLanguageCode())
            ?: throw IllegalStateException("API service unavailable")
        if (response.isSuccessful) {
            response.body()?.let { raw ->
                SessionStepData.from(raw).also { fresh ->
                    DiditSdk.updateSessionStepData(fresh)
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[StepRecovery] Fetched current step=${fresh.currentStep.value}, reason=$reason")
                    }
                }
            }
        } else {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[StepRecovery] current-step failed (${response.code()}) for $reason")
            }
            null
        }
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[StepRecovery] current-step error for $reason: ${e.message}")
        }
        null
    }

    suspend fun refreshCurrentStepUntilSuccess(reason: String): SessionStepData? =
        untilAnswered(
            reason = reason,
            fetch = { fetchCurrentStep(reason) },
        )

    /**
     * Calls [fetch] with a growing delay between attempts until it returns a value
     * or the total waiting time would exceed the recovery budget.
     */
    suspend fun <T> untilAnswered(
        reason: String,
        sleep: suspend (Long) -> Unit = { delay(it) },
        fetch: suspend () -> T?,
    ): T? {
        var attempt = 0
        var elapsedMs = 0L
        while (true) {
            attempt++
            fetch()?.let { return it }
            // The waits grow as 7 s, 9 s, 11s and so on, adding up to 72 s after six failures. The
            // seventh wait of 19 s would reach 91 s, above the 90 s budget, so the loop gives up
            // after seven attempts.
            val delayMs = BASE_DELAY_MS + DELAY_INCREMENT_MS * attempt
            if (elapsedMs + delayMs > RECOVERY_BUDGET_MS) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[StepRecovery] gave up after $attempt attempts for $reason")
                }
                return null
            }
            sleep(delayMs)
            elapsedMs += delayMs
        }
    }
}
