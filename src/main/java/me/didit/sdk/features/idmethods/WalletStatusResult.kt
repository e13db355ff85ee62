package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.WalletProvider

/**
 * Result of a status poll: either the wallet's current status, or the next step once the flow has
 * moved on.
 */
internal sealed class WalletStatusResult {
    /**
     * Wallet verification status: provider, outcome and the next action to take.
     */
    data class Status(
        val walletVerificationId: String,
        val provider: WalletProvider,
        val outcome: WalletOutcome,
        val nextAction: WalletNextAction,
        val currentStep: String?,
    ) : WalletStatusResult()

    /**
     * The flow moved on to the next step described by [response].
     */
    data class StepAdvanced(val response: NextStepResponse) : WalletStatusResult()
}
