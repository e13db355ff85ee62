/*
 * Declares a fixed, read-only set of service name strings at file level, compiled into the JVM
 * class named by the annotation.
 */
@file:JvmName("AppNavigationKt")

package com.brilelia.nativeapp.ui

/**
 * Because this is a Set, any repeated literal would collapse into one entry, and membership checks
 * are by exact string.
 */
val connectedServices: Set<String> = setOf(
    "spot", "forex", "convert", "account", "kyc", "security", "activity", "history", "notifications",
    "deposit", "withdraw", "transfer", "support", "rewards", "referral", "earn", "p2p", "buy", "fiat",
    "payment-methods", "recurring", "terms", "fees", "research", "announcements", "feedback", "faq",
    "export", "delete",
)
