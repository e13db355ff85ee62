package com.brilelia.nativeapp.core.session

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/** The device limits on a stored session: 24 hours idle and 15 days from sign-in. */
@RunWith(AndroidJUnit4::class)
class SessionRepositoryTest {
    private val sessions = SessionRepository.get(ApplicationProvider.getApplicationContext())

    @Before
    fun signedOut() {
        // Other tests' view models may still be running: with no exchange to reach, none of them
        // can have this made-up token refused (a 401 clears the session).
        System.clearProperty("brilelia.hosts")
        sessions.clear()
        sessions.dismissExpiryNotice()
    }

    private fun signIn(issuedAt: Long) =
        sessions.establish(JSONObject().put("sessionToken", "token-1").put("userId", "user-1").put("issuedAt", issuedAt))

    private fun idle(hours: Long) {
        ShadowSystemClock.advanceBy(Duration.ofHours(hours))
        sessions.recordActivity(force = true)
    }

    @Test
    fun activityKeepsTheSessionAndADayIdleEndsIt() {
        signIn(System.currentTimeMillis())
        idle(23)
        idle(23)
        assertEquals(CustomerSession("user-1", "token-1"), sessions.session.value)
        idle(24)
        assertNull(sessions.session.value)
        assertEquals(SessionEnd.Inactive.message, sessions.expiryNotice.value)
    }

    @Test
    fun fifteenDaysFromSignInEndAnActiveSession() {
        signIn(System.currentTimeMillis() - SessionLifetime.MAX_AGE + Duration.ofHours(2).toMillis())
        idle(1)
        assertEquals(CustomerSession("user-1", "token-1"), sessions.session.value)
        idle(1)
        assertNull(sessions.session.value)
        assertEquals(SessionEnd.MaximumAge.message, sessions.expiryNotice.value)
    }
}
