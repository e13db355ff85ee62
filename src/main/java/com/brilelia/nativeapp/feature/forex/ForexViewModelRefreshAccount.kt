/*
 * Refreshes the forex account for one session token and shows a loading state while it runs.
 * Failures mark the account not ready. Every end of the refresh clears loading and starts any
 * refresh queued during the run, unless another session took over.
 */
package com.brilelia.nativeapp.feature.forex

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal suspend fun ForexViewModel.refreshAccountRequest(
    background: Boolean,
    token: String,
    more: Boolean,
) {
    // Background refreshes of an already loaded account skip the spinner.
    if (!background || !mutable.value.accountReady) updateMutable {
        copy(
            accountLoading = true,
        )
    }
    try {
        supervisorScope { loadAccount(token, more) }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops rather than being reported as a
        // load error.
        throw error
    } catch (error: Exception) {
        reportRefreshError(token)
    } finally {
        // This runs after success, failure and cancellation alike.
        finishRefresh(token)
    }
}

private fun ForexViewModel.reportRefreshError(token: String) {
    // Results of a refresh started by another session are dropped.
    if (sessions.session.value?.token != token) return
    updateMutable {
        copy(
            accountReady = false,
            error = "Forex account data could not load. Refresh before trading.",
        )
    }
}

private fun ForexViewModel.finishRefresh(token: String) {
    if (sessions.session.value?.token != token) return
    updateMutable { copy(accountLoading = false) }
    // Run a refresh that was asked for while this one was still loading.
    if (moreHistoryRequested || accountRefreshRequested) {
        val more = moreHistoryRequested
        moreHistoryRequested = false
        accountRefreshRequested = false
        viewModelScope.launch { loadMoreHistory(more) }
    }
}

/**
 * MutableStateFlow.update retries on concurrent writes, so the block may run more than once.
 */
internal inline fun ForexViewModel.updateMutable(crossinline block: ForexState.() -> ForexState) {
    mutable.update { it.block() }
}
