/*
 * Renders a spot order book from the JSON ask and bid arrays held in SpotState. tradingLevels
 * merges raw price rows into buckets whose size is the chosen grouping step. The composable then
 * draws the asks above the last price and the bids below it, each row with a depth bar. Below the
 * rows sit a buy/sell share bar and controls for the grouping step and the visible sides. The step
 * index is kept per symbol, while the side mode survives symbol changes.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.feature.spot.SpotState
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.spotDisplayPrice
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.negative
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.positive

import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONArray

// Groups rows into step-sized price buckets (asks round up, bids round down) and keeps the six nearest.
internal fun tradingLevels(rows: JSONArray?, step: BigDecimal, asks: Boolean): List<TradingLevel> {
    // A zero or negative step cannot form buckets, so no levels are returned rather than dividing
    // by zero. A null rows array simply loops zero times.
    if (step.signum() <= 0) return emptyList()
    // The sorted map keeps buckets in ascending price order, which the take(6) below relies on to
    // pick the levels nearest the spread.
    val grouped = sortedMapOf<BigDecimal, BigDecimal>()
    for (index in 0 until (rows?.length() ?: 0)) {
        val row = rows?.optJSONArray(index) ?: continue
        // Rows whose price or quantity is missing or not numeric are skipped instead of failing
        // the whole book.
        val price = row.optString(0).toBigDecimalOrNull() ?: continue
        val quantity = row.optString(1).toBigDecimalOrNull() ?: continue
        if (price.signum() <= 0 || quantity.signum() <= 0) continue
        // For example, with price 100.37 and step 0.1 the quotient is 1003.7. An ask rounds up to
        // 1004, giving 100.4, and a bid rounds down to 1003, giving 100.3. Each bucket is an
        // integer multiple of the fixed step, so equal prices compare and merge as one key.
        val bucket = price.divide(step, 0, if (asks) RoundingMode.CEILING else RoundingMode.FLOOR).multiply(step)
        // A bid priced below one step floors to zero and is dropped. Quantities that land in the
        // same bucket are summed.
        if (bucket.signum() > 0) grouped[bucket] = (grouped[bucket] ?: BigDecimal.ZERO).add(quantity)
    }
    val entries = grouped.entries.toList()
    // Asks keep the six lowest buckets and bids the six highest, both counted outward from the
    // spread.
    val ordered = if (asks) entries.take(6) else entries.asReversed().take(6)
    return ordered.map { TradingLevel(it.key, it.value) }
}

@Composable
fun TradingOrderBook(
    state: SpotState,
    onPrice: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the symbol, so switching pairs resets grouping to the finest step.
    var level by rememberSaveable(state.symbol) { mutableIntStateOf(0) }
    // 0: both sides, 1: bids only, 2: asks only
    var mode by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember means an open precision dialog is not restored after recreation.
    var precisionMenu by remember { mutableStateOf(false) }
    val lastPrice = spotDisplayPrice(state)
    val liveColor = rememberLivePriceColor(state.symbol, lastPrice)
    // A missing or non-positive tick size falls back to 0.01.
    val tick = state.pair?.money("tickSize")?.takeIf { it.signum() > 0 }
        ?: BigDecimal("0.01")
    // Six steps, each ten times the last. A tick of 0.01 gives 0.01, 0.1, 1, 10, 100 and 1000.
    val groups = (0..5).map { tick.multiply(BigDecimal.TEN.pow(it)) }
    val step = groups[level]
    // Price digits follow the step. The step 0.01 has scale 2, while 10 strips to 1E+1 with scale
    // -1, which is coerced up to 0.
    val decimals = step.stripTrailingZeros().scale().coerceIn(0, 18)
    val asks = tradingLevels(state.book?.optJSONArray("asks"), step, true)
    val bids = tradingLevels(state.book?.optJSONArray("bids"), step, false)
    // Depth bars are scaled against the largest shown level on either side. ONE only applies when
    // both lists are empty and no rows are drawn.
    val maxQuantity = (asks + bids).maxOfOrNull { it.quantity } ?: BigDecimal.ONE
    val bidTotal = bids.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.quantity) }
    val askTotal = asks.fold(BigDecimal.ZERO) { acc, item -> acc.add(item.quantity) }
    val total = bidTotal.add(askTotal)
    // The share counts only the displayed buckets, up to six per side, not the full book. Bid 3
    // against ask 1 gives 0.75.
    val buyShare = if (total > BigDecimal.ZERO) {
        bidTotal.divide(total, 6, RoundingMode.HALF_UP).toFloat()
    } else null

    @Composable
    fun rows(source: List<TradingLevel>, color: Color) {
        source.forEach { item ->
            Box(
                Modifier.fillMaxWidth().heightIn(min = 28.dp).clickable {
                    // Clicking a row hands back the bucket price, not the raw order price.
                    onPrice(item.price.toPlainString())
                },
            ) {
                // CenterEnd anchors the depth bar to the right edge, so larger quantities extend
                // it leftward.
                Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                    Box(
                        Modifier.fillMaxHeight().fillMaxWidth(
                            item.quantity.divide(maxQuantity, 6, RoundingMode.DOWN)
                                .toFloat().coerceIn(0f, 1f),
                        ).background(color.copy(alpha = .11f)),
                    )
                }
                Row(
                    Modifier.fillMaxWidth().align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        number(item.price, decimals),
                        modifier = Modifier.weight(1f),
                        color = color,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        number(item.quantity, 5),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }

    Column(
        modifier = modifier.testTag("spot-inline-book"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
            Text("Price\n(${state.quote})", Modifier.weight(1f), color = muted, style = MaterialTheme.typography.labelSmall)
            Text("Amount\n(${state.base})", Modifier.weight(1f), color = muted,
                textAlign = TextAlign.End, style = MaterialTheme.typography.labelSmall)
        }
        // Asks are reversed so the highest is on top and the lowest sits just above the last
        // price. The asks are hidden only when mode is 1.
        if (mode != 1) rows(asks.asReversed(), negative)
        // A missing or non-positive last price shows a dash.
        Text(
            lastPrice?.takeIf { it.signum() > 0 }?.let { number(it) } ?: "—",
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            color = liveColor,
            style = MaterialTheme.typography.titleMedium,
        )
        if (mode != 2) rows(bids, positive)
        if (asks.isEmpty() && bids.isEmpty()) {
            Text("No open orders", color = muted, style = MaterialTheme.typography.labelSmall)
        }
        if (buyShare != null) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // toInt truncates, and the sell figure is derived as the remainder, so the two
                // always add to 100. For example, 0.6667 shows B 66% and S 34%.
                val b = (buyShare * 100).toInt()
                Text("B $b%", color = positive, style = MaterialTheme.typography.labelSmall)
                Text("S ${100 - b}%", color = negative, style = MaterialTheme.typography.labelSmall)
            }
            // The row is painted fully negative, and the positive box covers its start by the buy
            // fraction.
            Row(Modifier.fillMaxWidth().height(4.dp).background(negative)) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(buyShare).background(positive))
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { precisionMenu = true },
                    modifier = Modifier.fillMaxWidth().testTag("spot-book-grouping"),
                    shape = RoundedCornerShape(6.dp),
                ) {
                    Text(step.stripTrailingZeros().toPlainString(),
                        style = MaterialTheme.typography.labelSmall)
                    Icon(Icons.Outlined.ArrowDropDown, null, Modifier.size(16.dp))
                }
                if (precisionMenu) {
                    // Options are keyed by their index in groups, so onSelect can parse the key
                    // straight back into level.
                    NativeSelectionDialog(
                        title = "Order book precision",
                        selected = level.toString(),
                        options = groups.mapIndexed { index, value ->
                            index.toString() to value.stripTrailingZeros().toPlainString()
                        },
                        onDismiss = { precisionMenu = false },
                        onSelect = { level = it.toInt() },
                    )
                }
            }
            // Tapping cycles the mode 0 to 1 to 2 and back to 0, and labels is indexed by that
            // same value.
            IconButton(onClick = { mode = (mode + 1) % 3 }, modifier = Modifier.size(48.dp)) {
                val labels = listOf("Both sides", "Buy orders", "Sell orders")
                Icon(
                    Icons.Outlined.ViewColumn,
                    contentDescription = "${labels[mode]}. Change order-book view",
                    Modifier.size(20.dp),
                    tint = when (mode) { 1 -> positive; 2 -> negative; else -> muted },
                )
            }
        }
    }
}
