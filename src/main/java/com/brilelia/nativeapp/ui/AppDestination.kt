/*
 * Lists the app's navigable screens, each paired with the string id used to refer to it. fromId
 * turns such an id back into its entry, so each id must stay unique and unchanged for lookups to
 * keep working.
 */
package com.brilelia.nativeapp.ui

enum class AppDestination(val id: String) {
    Search("search"),
    Services("services"),
    AccountCenter("account-center"),
    Market("market"),
    Settings("settings"),
    Appearance("appearance"),
    Privacy("privacy"),
    Components("components"),
    Auth("auth"), Deposit("deposit"), Fiat("fiat"), PaymentMethods("payment-methods"), Withdraw("withdraw"), Transfer("transfer"),
    Buy("buy"), Recurring("recurring"), History("history"), Forex("forex"), Convert("convert"),
    P2P("p2p"), Advertiser("advertiser"), Copy("copy"), Bots("bots"), Options("options"), Earn("earn"),
    Onchain("onchain"), Rewards("rewards"), Referral("referral"), Vip("vip"), Leaderboard("leaderboard"),
    Kyc("kyc"), Security("security"), Account("account"), Activity("activity"), Export("export"), Delete("delete"),
    Support("support"), Faq("faq"), Notifications("notifications"), Announcements("announcements"),
    Square("square"), Research("research"), Feedback("feedback"), Fees("fees"), Terms("terms");

    companion object {
        /**
         * The match is exact and case-sensitive. An unknown id makes first() throw
         * NoSuchElementException instead of returning null.
         */
        fun fromId(id: String): AppDestination = entries.first { it.id == id }
    }
}
