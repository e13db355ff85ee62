package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.WalletProvider

/** A single option the user can pick inside a method group. */
internal sealed class MethodOption {
    /** A classic ID-document flow with a specific document type. */
    data class Document(
        val documentType: DocumentType,
    ) : MethodOption()

    /** A government-database lookup. */
    object IdLookup : MethodOption()

    /** A wallet login for [provider]. */
    data class Wallet(
        val provider: WalletProvider,
    ) : MethodOption()
}
