package com.brilelia.nativeapp.feature.account

import me.didit.sdk.Configuration

/**
 * This configuration does not require a biometric check during verification.
 */
fun nativeKycConfiguration(): Configuration {
    return Configuration(
        requireBiometric = false,
    )
}
