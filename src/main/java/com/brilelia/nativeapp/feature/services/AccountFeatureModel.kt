/*
 * Base view model for account screens that runs at most one request at a time, tied to the session
 * token that was current when it started, and reports progress through abstract hooks. Subclasses
 * call observeAccount so that session changes cancel work and reset state, then call request.
 * status(true) runs first; on failure status(false, …) runs, and finish runs last, but each of
 * these closing steps only happens while the same token is still current.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.SpotApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

abstract class AccountFeatureModel(application: Application) : AndroidViewModel(application) {
    protected val sessions = SessionRepository.get(application)
    val api = SpotApi(sessions.store)
    private var job: Job? = null

    protected fun observeAccount() {
        viewModelScope.launch {
            // drop(1) skips the first emission, so only later session changes reset the screen.
            sessions.session.drop(1).collect {
                // Cancelling stops an old account's request from writing into the freshly reset
                // state.
                job?.cancel()
                reset()
            }
        }
    }

    protected fun request(write: Boolean = false, operation: suspend (String) -> Unit) {
        // A call made while a request is still running is dropped, not queued.
        if (job?.isActive == true) return
        val token = sessions.session.value?.token ?: return
        job = viewModelScope.launch {
            status(true, null)
            try {
                operation(token)
            } catch (exception: CancellationException) {
                // Rethrown so cancellation isn't shown as an error.
                throw exception
            } catch (exception: Exception) {
                // Skips reporting if the account changed meanwhile.
                if (current(token)) {
                    // A failed write may still have been applied unless the server rejected it outright
                    val uncertain = write && (
                        exception !is ApiException || exception.code >= 500
                    )
                    status(false, (exception.message ?: "Request failed. Retry.").take(250), uncertain)
                }
            } finally {
                if (current(token)) finish()
            }
        }
    }

    fun current(token: String): Boolean = sessions.session.value?.token == token

    protected abstract fun status(
        busy: Boolean,
        error: String?,
        uncertain: Boolean = false
    )

    protected abstract fun reset()

    protected abstract fun finish()
}
