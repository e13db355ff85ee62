// Plain stand-in for the device's credential service (Google accounts and passkeys behind Credential
// Manager), which Robolectric lacks: it answers each request with the credential [answer] builds.
package com.brilelia.stubs.signin

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.CredentialOption
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class CredentialServiceStandIn {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        signal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val credential = answer(request.credentialOptions.first())
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    companion object {
        var answer: (CredentialOption) -> Credential = { throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL) }
    }
}
