/*
 * Declares the calls an optional wallet-ownership implementation supplies: setup with an
 * application and project id, then presenting the flow.
 */
package me.didit.sdk.core.wallet

import android.app.Application
import android.content.Context

/**
 * Internal contract for the native wallet-ownership transport.
 */
internal interface WalletOwnershipLauncher {
    fun configure(application: Application, projectId: String)

    /**
     * Completion is reported through the onCompleted Boolean callback, not a return value.
     */
    fun present(
        context: Context,
        widgetToken: String,
        baseUrl: String,
        onCompleted: (Boolean) -> Unit,
    )
}
