/*
 * Pairs each backend environment with its verification API base URL and its web base URL.
 */
package me.didit.sdk.core.network

internal enum class SdkEnvironment(
    val verificationBaseUrl: String,
    val webBaseUrl: String,
) {
    PRODUCTION(
        verificationBaseUrl = "https://verification.vendor.example",
        webBaseUrl = "https://verify.vendor.example",
    ),
    /**
     * Uses the production hosts with a staging subdomain inserted.
     */
    STAGING(
        verificationBaseUrl = "https://verification.staging.vendor.example",
        webBaseUrl = "https://verify.staging.vendor.example",
    );
}
