package me.didit.sdk.core.network

/**
 * API configuration for the Didit Verification SDK.
 */
object ApiConfig {

    /** Override base URL for debugging/testing; assignments are ignored */
    var debugBaseUrlOverride: String? = null
        set(value) {}

    /** Current environment configuration; assignments are ignored */
    internal var environment: SdkEnvironment = SdkEnvironment.PRODUCTION
        set(value) {}

    /** Base URL for API requests */
    val baseUrl: String
        get() = hosted(debugBaseUrlOverride ?: environment.verificationBaseUrl)

    /** Base URL for web verification flow */
    val webUrl: String
        get() = hosted(environment.webBaseUrl)

    /**
     * Points a URL whose host is named in the system property `brilelia.hosts`
     * (`host=baseUrl[,host=baseUrl...]`) at that base URL, keeping its path and query.
     * Without the property, or for another host, the URL is returned unchanged.
     */
    internal fun hosted(url: String): String {
        val hosts = System.getProperty("brilelia.hosts")?.takeIf { it.isNotBlank() } ?: return url
        val uri = java.net.URI(url)
        val base = hosts.split(',').map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim() == uri.host }?.get(1)?.trim() ?: return url
        return base.trimEnd('/') + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    /**
     * API endpoint paths
     */
    object Endpoints {
        /**
         * Because both setters above ignore assignments, baseUrl is always PRODUCTION's
         * verificationBaseUrl. The url() function joins these paths to it, e.g.
         * url(CREATE_SESSION) gives baseUrl + "/v2/session/".
         */
        const val CREATE_SESSION = "/v2/session/"
        /** Track SDK events to backend telemetry */
        fun events(sessionId: String) = "/v1/session/$sessionId/events/create/"
        /** Create session from UniLink workflow ID */
        fun workflowSession(workflowId: String) = "/v1/session/unilink/$workflowId/"
        const val SESSION_STEP = "/v1/session/current-step/"
        const val SANDBOX_SCENARIOS = "/v1/sandbox/scenarios/"
        /**
         * The session ID is inserted as given, with no escaping. For example, "abc" gives
         * "/v3/session/abc/sandbox/arm/".
         */
        fun sandboxArm(sessionId: String) = "/v3/session/$sessionId/sandbox/arm/"
        const val OCR = "/v1/kyc/ocr/"
        /** Document AI create document */
        const val DOCUMENT_AI_DOCUMENTS = "/v3/document-ai/documents/"
        const val NFC = "/v1/kyc/epassport/"
        /**
         * Nested under NFC, so changing NFC's prefix means changing this path as well.
         */
        const val SKIP_NFC = "/v1/kyc/epassport/skip/"
        const val FACE_ANALYZE = "/v1/face/analyze/"
        const val PHONE_VERIFY = "/v1/phone/verify/"
        /**
         * Check paths extend their start path with "check/". The email, KYB search and lookup
         * status paths follow the same pattern.
         */
        const val PHONE_VERIFY_CHECK = "/v1/phone/verify/check/"
        const val EMAIL_VERIFY = "/v1/email/verify/"
        const val EMAIL_VERIFY_CHECK = "/v1/email/verify/check/" // Confirm email verification code
        const val KYB_SEARCH = "/v1/kyb/search/"
        const val KYB_SEARCH_STATUS = "/v1/kyb/search/status/"
        const val KYB_SELECT = "/v1/kyb/select/"
        const val KYB_DOCUMENTS = "/v1/kyb/documents/"
        const val KYB_KEY_PEOPLE = "/v1/kyb/key-people/"
        const val KYB_SEND_PARTY_EMAIL = "/v1/kyb/send-party-email/"
        const val KYB_SUBMIT = "/v1/kyb/submit/"
        const val ID_VERIFICATION_LOOKUP = "/v1/kyc/id-verification/lookup/"
        const val ID_VERIFICATION_LOOKUP_STATUS = "/v1/kyc/id-verification/lookup/status/"
        const val ID_VERIFICATION_WALLET_START = "/v1/kyc/id-verification/wallet/start/"
        const val ID_VERIFICATION_WALLET_STATUS = "/v1/kyc/id-verification/wallet/status/"
        /**
         * A v2 path, separate from the v1 OCR path above.
         */
        const val POA_OCR = "/v2/poa/ocr/"
        const val QUESTIONNAIRE_SUBMIT = "/v2/questionnaire/submit/"
    }

    /**
     * Get full URL for an endpoint
     */
    fun url(endpoint: String): String = baseUrl + endpoint
}
