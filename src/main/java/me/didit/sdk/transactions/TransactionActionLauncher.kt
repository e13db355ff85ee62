/*
 * Opens whatever a transaction's required action points to, in one of two ways. When the options
 * allow the native wallet-ownership flow and the action carries a session token, the flow is shown
 * on the main thread; its completion callback re-reads the transaction. Otherwise the action's URL
 * goes to an ACTION_VIEW intent. All coroutines run in one shared main-thread scope, and every
 * failure is only logged, and only when SDK logging is on.
 */
package me.didit.sdk.transactions

import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger

/**
 * Launches the action a transaction asks for (`wallet_ownership`): the native wallet-ownership
 * flow with the action's widget token, or else the action's URL in the browser. When the native
 * flow ends, the transaction is read again and handed to [DiditTransactionOptions.onTransactionUpdated].
 */
internal object TransactionActionLauncher {

    /**
     * SupervisorJob keeps one failed launch or refresh from cancelling the others; the scope is
     * never cancelled, so it lives as long as the object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launch(
        result: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        // No required action means nothing to do. A native request without a session token falls
        // through to the URL path below.
        val action = result.actionRequired ?: return
        val widgetToken = action.sessionToken
        if (options.useNativeWalletOwnership && widgetToken != null) {
            scope.launch {
                DiditSdk.presentWalletOwnership(widgetToken, baseUrl) {
                    refresh(result.transactionId, transactionToken, baseUrl, options)
                }
            }
            // Return so the native flow and the browser are never both opened for one action.
            return
        }
        val url = action.url ?: return
        val context = DiditSdk.getApplicationContext() ?: return
        try {
            // The context is the application context, not an Activity, so FLAG_ACTIVITY_NEW_TASK
            // is needed to start an activity from it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e(SdkLogger.TAG, "[Transactions] Cannot open action URL: ${e.message}")
        }
    }

    private fun refresh(transactionId: String, transactionToken: String, baseUrl: String, options: DiditTransactionOptions) {
        // Without an update callback there is no one to hand the result to, so the fetch is
        // skipped entirely.
        val onUpdated = options.onTransactionUpdated ?: return
        scope.launch {
            try {
                onUpdated(TransactionApi.fetch(baseUrl, transactionToken, transactionId))
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e(SdkLogger.TAG, "[Transactions] Refresh failed: ${e.message}")
            }
        }
    }
}
