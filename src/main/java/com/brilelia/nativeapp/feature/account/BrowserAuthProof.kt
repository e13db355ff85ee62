/*
 * Accepts a browser sign-in callback only when it arrives within TTL of its creation, its code and
 * state are 43 URL-safe characters, and the state matches the expected one.
 */
package com.brilelia.nativeapp.feature.account

import java.security.MessageDigest

object BrowserAuthProof {
    const val TTL = 600_000L

    fun current(created: Long, now: Long): Boolean {
        val age = now - created
        // A zero or negative created, or a now earlier than created, fails; an age of exactly TTL
        // still passes.
        return created > 0 && age in 0..TTL
    }

    fun accepts(
        expectedState: String,
        receivedState: String,
        code: String,
        created: Long,
        now: Long,
    ): Boolean {
        val shape = Regex("^[A-Za-z0-9_-]{43}$")
        if (!current(created, now) ||
            !shape.matches(code) ||
            !shape.matches(receivedState)
        ) {
            return false
        }
        return MessageDigest.isEqual(
            expectedState.toByteArray(Charsets.US_ASCII),
            receivedState.toByteArray(Charsets.US_ASCII),
        )
    }
}
