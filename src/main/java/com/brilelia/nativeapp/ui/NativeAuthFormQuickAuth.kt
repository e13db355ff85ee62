/*
 * Requests a credential from the identity client; when the client is null it throws
 * IllegalStateException with a restart message instead.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.NativeIdentityClient
import org.json.JSONObject

internal class NativeAuthFormQuickAuth(private val identityClient: NativeIdentityClient?) {
    suspend operator fun invoke(action: String, challenge: JSONObject): String =
        identityClient?.credential(action, challenge)
            ?: error("Authentication is unavailable. Restart Gabbar.")
}
