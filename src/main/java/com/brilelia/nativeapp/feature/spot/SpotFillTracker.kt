/*
 * Turns successive account snapshots into fill events by remembering, for each order id, the
 * largest filled quantity seen. observe merges active and stop orders with trade history grouped
 * by order id, and reports a SpotFill only when an order's filled quantity rises above a recorded
 * value. The first sighting of an order only sets that baseline. acknowledge raises the same
 * baseline for fills learned elsewhere, and reset clears all three maps.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal
import org.json.JSONObject

internal class SpotFillTracker {
    /**
     * Highest filled quantity recorded for each order id; it only ever grows.
     */
    private val quantities = mutableMapOf<String, BigDecimal>()
    /**
     * Last order size seen on an active order, kept after the order leaves the active lists so a
     * later fill can still be marked complete.
     */
    private val amounts = mutableMapOf<String, BigDecimal>()
    /**
     * Highest quantity already reported or acknowledged; only acknowledge compares against it.
     */
    private val notified = mutableMapOf<String, BigDecimal>()

    fun reset() {
        quantities.clear()
        amounts.clear()
        notified.clear()
    }

    /**
     * Marks a filled quantity as already seen, so that a later snapshot
     * reporting it does not produce a fill notice of its own. Returns whether
     * `filled` is larger than any quantity previously notified for the order.
     */
    fun acknowledge(id: String, filled: BigDecimal): Boolean {
        if (id.isBlank()) return false
        // With 0.5 notified, acknowledging 0.5 returns false and 0.7 returns true.
        val isNew = filled > (notified[id] ?: BigDecimal.ZERO)
        // Raising the baseline here keeps observe from reporting this quantity again.
        quantities[id] = maxOf(quantities[id] ?: BigDecimal.ZERO, filled)
        notified[id] = maxOf(notified[id] ?: BigDecimal.ZERO, filled)
        return isNew
    }

    fun observe(snapshot: JSONObject): List<SpotFill> {
        val active = listOf("activeOrders", "stopOrders").flatMap { name ->
            snapshot.optJSONArray(name)?.rows().orEmpty()
        }
        val activeById = active.associateBy { it.optString("id") }
        // Trades are deduplicated by trade id, then grouped by orderId, falling back to the
        // trade's own id.
        val history = snapshot.optJSONArray("tradeHistory")?.rows().orEmpty()
            .distinctBy { it.optString("id") }
            .groupBy { it.optString("orderId").ifBlank { it.optString("id") } }
        val events = mutableListOf<SpotFill>()

        for (id in (activeById.keys + history.keys).filter { it.isNotBlank() }) {
            val active = activeById[id]
            val trades = history[id].orEmpty()
            // Prefers the active row for pair and side; an id with neither is skipped.
            val first = active ?: trades.firstOrNull() ?: continue
            val activeFilled = active?.money("filledAmount") ?: BigDecimal.ZERO
            val tradesFilled = trades.sumOf { it.money("filledAmount") }
            // Sources may disagree; active 0.3 and trades summing to 0.2 give 0.3.
            val filled = maxOf(activeFilled, tradesFilled)

            active?.money("amount")?.let { amounts[id] = it }
            val previous = quantities[id]
            // previous 1 and filled 1.5 give quantity 0.5, complete only if amount is at most 1.5.
            if (previous != null && filled > previous) {
                val target = amounts[id]
                events += SpotFill(
                    pair = first.optString("pairName"),
                    side = first.optString("type"),
                    quantity = filled - previous,
                    complete = target != null && filled >= target
                )
                notified[id] = filled
            }
            // The baseline is stored even on first sighting, so later growth is measured from it.
            quantities[id] = maxOf(previous ?: BigDecimal.ZERO, filled)
        }
        return events
    }
}
