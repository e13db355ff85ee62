/*
 * Asks the identity client for a credential string for an action and JSON challenge; a null client
 * throws IllegalStateException.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.NativeIdentityClient
import org.json.JSONObject

internal class NativeAuthFormCredential(private val identityClient: NativeIdentityClient?) {
    suspend operator fun invoke(action: String, challenge: JSONObject): String =
        checkNotNull(identityClient).credential(action, challenge)
}
