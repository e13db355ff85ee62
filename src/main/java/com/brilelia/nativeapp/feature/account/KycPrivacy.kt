package com.brilelia.nativeapp.feature.account

import me.didit.sdk.Configuration

/**
 * The SDK's configuration for the app's identity verification; the SDK asks for no biometric
 * check of its own.
 */
fun nativeKycConfiguration(): Configuration {
    return Configuration()
}
