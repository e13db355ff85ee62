/*
 * Groups service ids into six labeled categories; a label can differ from its constant name, as
 * Account's does.
 */
package com.brilelia.nativeapp.ui

enum class ServiceCategory(val label: String, val ids: List<String>) {
    Funding("Funding", listOf("deposit", "fiat", "withdraw", "transfer", "buy", "recurring", "history")),
    Trading("Trading", listOf("spot", "forex", "convert", "p2p", "copy", "bots", "options")),
    Earn("Earn", listOf("earn", "onchain")),
    Rewards("Rewards", listOf("rewards", "referral", "vip")),
    Discover("Discover", listOf("announcements", "research", "square", "leaderboard")),
    /**
     * Holds no ids, so it matches no service id.
     */
    Account("Account Center", emptyList()),
}
