package com.brilelia.nativeapp.feature.account

/**
 * Screen state for the notification list; busy marks a request in flight.
 */
data class NotificationsState(
    val rows: List<AccountNotification> = emptyList(),
    val busy: Boolean = false,
    // true = unread inbox (getAllNotification), false = cleared archive.
    val unreadOnly: Boolean = false,
    val error: String? = null,
)
