package me.didit.sdk.features.idmethods

/**
 * The ID-Methods verification families available to a session.
 *
 * [WALLET] = the user authenticates via a national/wallet login; [ID_LOOKUP]
 * = a government-database lookup; [DOCUMENT] = the classic scan-your-ID-document flow.
 */
internal enum class IdVerificationMethod {
    /**
     * Declaration order sets each constant's ordinal and the order entries are listed in.
     */
    DOCUMENT,
    ID_LOOKUP,
    WALLET,
}
