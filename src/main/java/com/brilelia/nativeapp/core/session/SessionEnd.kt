/*
 * Session end reasons with user-facing messages; SessionLifetime.expired checks MaximumAge, then
 * ServerExpired, then Inactive.
 */
package com.brilelia.nativeapp.core.session

enum class SessionEnd(val message: String) {
    Inactive("You have been inactive for 24 hours. Please log in again."),
    MaximumAge("Your 15-day sign-in period has ended. Please log in again."),
    ServerExpired("Your session has ended. Please log in again."),
}
