/*
 * Wall-clock, elapsed and boot readings that SessionLifetime compares against its checkpoint.
 */
package com.brilelia.nativeapp.core.session

data class SessionClock(val now: Long, val elapsed: Long, val boot: Int)
