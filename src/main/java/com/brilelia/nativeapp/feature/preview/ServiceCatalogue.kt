/*
 * Defines a fixed, module-internal list of thirty-five service entries, each built from a
 * ServiceEntry with positional arguments. The entries sit in unbroken runs by group, in this
 * order: Wallet & payments, Trade & markets, Earn & rewards, Account & security, Discover &
 * support, then Policies. Walking the list in order therefore visits each group as one block. A
 * new entry should go inside its group's run to keep that true. The list is built once and exposed
 * only through the read-only List interface.
 */
package com.brilelia.nativeapp.feature.preview

/**
 * Arguments follow ServiceEntry's parameter order: id, title, group, webPath, stages, description.
 * Swapping two strings still compiles, so a misplaced argument shows up only as wrong text. Every
 * id here is distinct. Stage lists run from one name (fees, terms) to five (forex), and stages
 * keep the order written here. Every webPath starts with a slash except the bots entry, whose
 * webPath is empty, so anything reading webPath must handle that one. Group names are plain
 * strings, so a misspelt group is just a different string and raises no compile error.
 */
internal val serviceCatalogue = listOf(
  ServiceEntry("deposit", "Deposit crypto", "Wallet & payments", "/deposit", listOf("Select asset", "Select network", "Deposit details"), "Choose an asset and network to see the deposit layout."),
  ServiceEntry("fiat", "Deposit INR", "Wallet & payments", "/buy/fiat", listOf("Enter amount", "Bank details", "Payment review"), "Preview a local-currency deposit flow."),
  ServiceEntry("withdraw", "Withdraw crypto", "Wallet & payments", "/withdraw", listOf("Select asset", "Address & network", "Review withdrawal"), "Review address, network, amount and fees together."),
  ServiceEntry("transfer", "Transfer", "Wallet & payments", "/internal-transfer", listOf("Select accounts", "Enter amount", "Review transfer"), "Move between account layouts in this preview."),
  ServiceEntry("buy", "Buy crypto", "Wallet & payments", "/buy/express", listOf("Choose currency", "Enter amount", "Review purchase"), "Explore the buy-crypto flow without a payment request."),
  ServiceEntry("recurring", "Recurring purchases", "Wallet & payments", "/buy/recurring", listOf("Plans", "Create plan", "History"), "Manage server-scheduled purchases and execution history."),
  ServiceEntry("history", "Transaction history", "Wallet & payments", "/transaction-history", listOf("History", "Transaction detail"), "Filter transaction records by asset and type."),
  ServiceEntry("forex", "Forex", "Trade & markets", "/trade/forex", listOf("Quotes", "Chart", "Trade", "Orders", "Wallet"), "Live Forex instruments and a separate trading wallet."),
  ServiceEntry("convert", "Convert", "Trade & markets", "/buy/convert", listOf("Select assets", "Enter amount", "Review conversion"), "A focused conversion ticket and quote review."),
  ServiceEntry("p2p", "P2P trading", "Trade & markets", "/buy/p2p", listOf("Offers", "Order amount", "Payment review", "Order status"), "Offer discovery, payment details and order status."),
  ServiceEntry("advertiser", "Advertiser centre", "Trade & markets", "/buy/p2p/advertiser", listOf("Advertisements", "Create advertisement", "Review advertisement"), "Manage buy and sell advertisement layouts."),
  ServiceEntry("copy", "Copy trading", "Trade & markets", "/copytrade", listOf("Discover traders", "Trader details", "Copy settings", "Review"), "Explore lead-trader cards and a copy setup preview."),
  ServiceEntry("bots", "Trading bots", "Trade & markets", "", listOf("Strategies", "Strategy details", "Parameters", "Review"), "A strategy design reference. Native bot integration is not enabled."),
  ServiceEntry("options", "Options", "Trade & markets", "/trade/option", listOf("Contracts", "Contract details", "Order review"), "Explore contract selection and the options ticket."),
  ServiceEntry("earn", "Easy Earn", "Earn & rewards", "/earn/easy-earn", listOf("Products", "Product details", "Subscribe", "Review"), "Browse the product and subscription layouts."),
  ServiceEntry("onchain", "On-chain Earn", "Earn & rewards", "/earn/on-chain-earn", listOf("Products", "Product details", "Subscribe", "Review"), "A separate product journey with explicit review."),
  ServiceEntry("rewards", "Rewards hub", "Earn & rewards", "/rewards-hub", listOf("Rewards", "Task details", "Reward review"), "Tasks, points and fee-credit presentation."),
  ServiceEntry("referral", "Referral", "Earn & rewards", "/profile/referral", listOf("Invite", "Progress", "History"), "Invitation and referral-progress presentation."),
  ServiceEntry("vip", "VIP programme", "Earn & rewards", "/VIPProgram/intro", listOf("Tier overview", "Benefits", "Fees"), "Tier, progress and fee layout."),
  ServiceEntry("leaderboard", "Leaderboard", "Earn & rewards", "/leaderboard", listOf("Rankings", "Trader profile"), "Rankings and trader profile presentation."),
  ServiceEntry("kyc", "Identity verification", "Account & security", "/profile/identity-verification", listOf("Verification", "Country & document", "Document capture", "Review"), "Document and liveness layouts. This preview never opens a camera or uploads documents."),
  ServiceEntry("security", "Security", "Account & security", "/profile/account/security", listOf("Security overview", "Verification methods", "Devices & sessions"), "Password, authenticator and device-management presentation."),
  ServiceEntry("account", "Account information", "Account & security", "/profile/account/account-info", listOf("Personal information", "Contact details", "Review"), "Account detail presentation; changes are not submitted."),
  ServiceEntry("activity", "Account activity", "Account & security", "/profile/account/account-activity", listOf("Activity", "Session details"), "A place for account-access history."),
  ServiceEntry("export", "Data export", "Account & security", "/profile/account/data-export", listOf("Choose data", "Review export"), "Create an account-owned CSV snapshot and save it with the Android file picker."),
  ServiceEntry("delete", "Close account", "Account & security", "/profile/account/delete-account", listOf("Account closure", "Review requirements"), "Check requirements and verify closure by email; required financial history is retained."),
  ServiceEntry("faq", "FAQ", "Discover & support", "/faq", listOf("Questions", "Answers"), "Published answers from the existing help service."),
  ServiceEntry("support", "Support centre", "Discover & support", "/support-hub", listOf("Help topics", "Topic details", "Contact support"), "Explore help categories and ticket presentation."),
  ServiceEntry("notifications", "Notifications", "Discover & support", "/notifications", listOf("Inbox", "Message details"), "Messages and announcement layouts."),
  ServiceEntry("announcements", "Announcements", "Discover & support", "/announcement", listOf("Announcements", "Article"), "Read published exchange announcements."),
  ServiceEntry("square", "Community", "Discover & support", "/square", listOf("Feed", "Post"), "Community feed and article presentation."),
  ServiceEntry("research", "Research", "Discover & support", "/research", listOf("Articles", "Article"), "Read published research and education articles."),
  ServiceEntry("feedback", "Feedback", "Discover & support", "/user-feedback", listOf("Topic", "Feedback", "Review"), "Submit a rating, comments and an optional screenshot; review your saved submissions."),
  ServiceEntry("fees", "Fees", "Policies", "/fees", listOf("Fee overview"), "Read the published fee policy; transaction fees remain disclosed in each product."),
  ServiceEntry("terms", "Terms & privacy", "Policies", "/terms", listOf("Policies"), "Read the same published policies used by the Brightvale website."),
)
