package com.brilelia.nativeapp.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.brilelia.stubs.exchange.ExchangeServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * One exchange replacement for the screen tests, kept running: the live-price socket outlives its
 * last subscriber by five seconds, so a server closed after each test could leave the next one on a
 * dead socket. Accounts are opened per test.
 */
object ExchangeStub {
    val server = ExchangeServer()
    private val hosts = server.start()

    /** Points the app's hosts at the replacement; call before each test, as other tests clear the setting. */
    fun use(): ExchangeServer = server.also { System.setProperty("brilelia.hosts", hosts) }
}

/**
 * Waits for [condition] while running the main looper, with the device clock (paused under
 * Robolectric) kept in step with real time, so debounces, refresh loops and the live-price age
 * checks see time pass.
 */
fun ComposeContentTestRule.await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val start = System.nanoTime()
    var synced = 0L
    while (!condition()) {
        val real = (System.nanoTime() - start) / 1_000_000
        check(real < timeoutMs) { "Condition not met within $timeoutMs ms" }
        ShadowSystemClock.advanceBy(Duration.ofMillis(real - synced))
        synced = real
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        Thread.sleep(20)
    }
}
