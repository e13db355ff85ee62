/*
 * Checks ExchangeApi's public market reads and the live price socket against the exchange
 * replacement that ExchangeStub.use() supplies. The market test pages the list and filters it by
 * quote. The chart test fetches the newest 1m candles and then the page just before the oldest of
 * them. The socket test moves the Robolectric clock forward until LiveSpotPrices emits. Each test
 * waits on its suspend calls with runBlocking.
 */
package com.brilelia.nativeapp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.ui.ExchangeStub
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock

/** The public market reads against the exchange replacement, through `brilelia.hosts`. */
@RunWith(AndroidJUnit4::class)
class ExchangeApiTest {
    /**
     * Kept as a field so the socket test can look up a market's id in the replacement's own market
     * list.
     */
    private val server = ExchangeStub.use()
    private val api = ExchangeApi()

    @Test
    fun marketsComeInPagesFilteredByQuote() = runBlocking {
        val first = api.markets()
        val second = api.markets(page = 2)
        assertEquals(2, second.page)
        assertEquals(first.totalPages, second.totalPages)
        // Page 2 must be non-empty and share no id with page 1, so the two pages do not overlap.
        assertTrue(second.rows.isNotEmpty() && second.rows.none { row -> first.rows.any { it.id == row.id } })
        val inr = api.markets(quote = "INR")
        // Every INR row's symbol is its base joined to INR with an underscore; for example, base
        // BTC gives BTC_INR.
        assertTrue(inr.rows.isNotEmpty() && inr.rows.all { it.quote == "INR" && it.symbol == "${it.base}_INR" })
    }

    @Test
    fun olderCandlesEndJustBeforeTheOldestShown() = runBlocking {
        val latest = api.chart("BTC_USDT", "1m")
        assertTrue(latest.hasMoreStored)
        val oldest = latest.candles.first().time
        val older = api.chart("BTC_USDT", "1m", before = oldest)
        // A 1m step is 60 in candle time, so if the oldest shown candle is at t, the older page's
        // last candle must be at t - 60, with no gap and no repeat.
        assertEquals(oldest - 60, older.candles.last().time)
        // It must also be a full 500-candle page, and every candle in it must be strictly older
        // than the oldest already shown.
        assertTrue(older.candles.size == 500 && older.candles.all { it.time < oldest })
    }

    @Test
    fun livePricesArriveOnTheSocket() = runBlocking {
        // The device clock runs while the socket connects, as SpotServerClock reads it.
        val clock = launch { while (true) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); delay(100) } }
        // Waits up to 15 seconds for the first non-empty price map; if none arrives, withTimeout
        // throws and the test fails.
        val prices = withTimeout(15_000) { LiveSpotPrices.prices.first { it.isNotEmpty() } }
        // Cancelled because the endless clock loop would otherwise keep runBlocking from
        // returning.
        clock.cancel()
        // The price map is keyed by market id, so the id comes from the replacement's BTC_USDT
        // market.
        assertEquals("BTC_USDT", prices.getValue(server.markets.market(pair = "BTC_USDT").id).symbol)
    }
}
