/*
 * Draws a price chart from a list of candles as candlesticks or a close-price line, with optional
 * moving averages and volume bars, an OHLC header above it and a price axis to its right. A single
 * composable keeps three saved values: the selected candle time, the time of the last visible
 * candle (null means live, pinned to the newest candle), and the last reset key. The visible
 * window is derived from these on each recomposition, drags shift the window end by whole bar
 * widths, taps set the selection and a double tap clears both. The plot and the axis canvas share
 * minPrice, maxPrice and range, so axis labels line up with the plotted prices.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.data.Candle
import com.brilelia.nativeapp.feature.spot.chartAverage
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.number
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * visibleCount is clamped to 24..160 wherever it is used, priceDecimals applies only to the price
 * axis labels, and onOlder is called when the window nears the oldest loaded candle while hasOlder
 * is true.
 */
@Composable
fun WebStyleSpotChart(
    candles: List<Candle>,
    expanded: Boolean,
    line: Boolean,
    showVolume: Boolean,
    showMa: Boolean = true,
    showEma: Boolean = false,
    visibleCount: Int = 64,
    resetKey: Int = 0,
    priceDecimals: Int = 8,
    hasOlder: Boolean = false,
    onOlder: () -> Unit = {},
    utc: Boolean = false,
) {
    // Everything below calls first(), last(), minOf and maxOf, which need at least one candle, so
    // an empty list draws nothing.
    if (candles.isEmpty()) return
    // Holds a candle time, not an index, so the selection still points at the same candle after
    // candles are appended or prepended.
    var selected by rememberSaveable { mutableStateOf<Long?>(null) }
    // Null means the window ends at the newest candle, so new candles scroll into view; otherwise
    // it is the time of the last visible candle.
    var endTime by rememberSaveable { mutableStateOf<Long?>(null) }
    // Saved with the other state so that a restored key equal to resetKey is not treated as a
    // change.
    var lastResetKey by rememberSaveable { mutableStateOf(resetKey) }
    // Changing resetKey clears the selection and returns to live mode. The first run, including
    // after the screen is recreated, leaves the restored values as they are.
    LaunchedEffect(resetKey) {
        if (resetKey != lastResetKey) {
            lastResetKey = resetKey
            endTime = null; selected = null
        }
    }
    // Example: times 100, 200, 300, 400 and endTime 250 give indexOfLast 1 and end 2, so the
    // window ends at the candle of time 200; if no candle is at or before endTime, the window
    // falls back to the full list.
    val end =
        endTime?.let { time -> candles.indexOfLast { it.time <= time }.let { if (it < 0) candles.size else it + 1 } }
            ?: candles.size
    // Example: 200 candles, visibleCount 64 and end 200 give start 136; a count of 10 is raised to
    // 24, and end 20 gives start 0, so fewer bars than requested are shown. Because end is at
    // least 1 and the count at least 24, visible is never empty.
    val start = (end - visibleCount.coerceIn(24, 160)).coerceAtLeast(0)
    val visible = candles.subList(start, end)
    // Request older history when scrolled back close to the start of the loaded data.
    LaunchedEffect(start, candles.first().time, endTime != null, hasOlder) {
        // Fires only while browsing history, when fewer than 15 loaded candles lie before the
        // window.
        if (endTime != null && start < 15 && hasOlder) onOlder()
    }
    // Averages are computed over the whole series and then cut to the window, so early visible
    // bars get values from candles before start. The order MA 7, 25, 99 then EMA 7, 25 decides
    // each entry's color from averageColors, which has five colors for at most five entries.
    val averages =
        remember(candles, showMa, showEma, start, end) { buildList { if (showMa) listOf(7, 25, 99).forEach { add("MA $it" to chartAverage(candles, it, false).subList(start, end)) }; if (showEma) listOf(7, 25).forEach { add("EMA $it" to chartAverage(candles, it, true).subList(start, end)) } } }
    val averageColors =
        listOf(gold, Color(0xFFE349C0), Color(0xFFAB7EF3), Color(0xFF65A8F5), Color(0xFF60CDA9))
    // When the selected time is outside the window or nothing is selected, the header describes
    // the newest visible candle.
    val active = visible.firstOrNull { it.time == selected } ?: visible.last()
    val low = visible.minOf { it.low }.toDouble()
    val high = visible.maxOf { it.high }.toDouble()
    // Example: low 100 and high 110 give pad 0.8, so prices map from 99.2 to 110.8; a flat window
    // at 50 gets pad 0.0005, which keeps range above zero for the divisions below.
    val pad = ((high - low) * 0.08).coerceAtLeast(high * 1e-5).coerceAtLeast(1e-8)
    val minPrice = low - pad
    val maxPrice = high + pad
    val range = (maxPrice - minPrice)
    // The floor prevents a division by zero when every visible volume is zero.
    val volumeMax = visible.maxOf { it.volume }.toDouble().coerceAtLeast(1e-8)

    // Used for both the dashed latest-close marker and the highlighted axis label.
    val lastColor = rememberLivePriceColor("chart-last", candles.last().close)
    val up = Color(0xFF0ECB81)
    val down = Color(0xFFF6465D)
    val muted = com.brilelia.nativeapp.ui.design.muted
    val gridColor = hairline.copy(alpha = .25f)
    // A candle whose close equals its open counts as up.
    val activeColor = if (active.close >= active.open) up else down

    // Candle times are epoch seconds, formatted either in UTC or in the device zone.
    val zone = if (utc) ZoneOffset.UTC else ZoneId.systemDefault()
    val dateFormat = DateTimeFormatter.ofPattern("dd MMM HH:mm").withZone(zone)
    val timeFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
    Column(
        Modifier
            .fillMaxWidth()
            .background(canvas),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "${dateFormat.format(Instant.ofEpochSecond(active.time))}  O ${number(active.open)}  H ${number(active.high)}",
            color = muted,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            "L ${number(active.low)}  C ${number(active.close)}",
            color = activeColor,
            style = MaterialTheme.typography.labelSmall
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            averages.forEachIndexed { index, (label, values) ->
                values.getOrNull(visible.indexOf(active))?.let {
                    Text(
                        "$label ${number(BigDecimal.valueOf(it), 6)}",
                        color = averageColors[index],
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        if (showVolume) Text(
            "VOL ${number(active.volume)}",
            color = muted,
            style = MaterialTheme.typography.labelSmall
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Canvas(
                    Modifier.fillMaxWidth().height(if (expanded) 400.dp else 300.dp).testTag("spot-chart-plot")
                        .pointerInput(candles.map { it.time }, visibleCount) {
                            // Horizontal drags move the visible window through history; reaching the newest bar returns to live mode.
                            var dragged = 0f
                            // dragged collects pixels across drag events; whole bars are taken out
                            // and the remainder kept, and it restarts at zero when the drag ends.
                            detectHorizontalDragGestures(onDragEnd = { dragged = 0f }) { change, amount ->
                                change.consume()
                                dragged += amount
                                // Bar width uses the requested count rather than visible.size, so
                                // near the oldest candles the drag speed stays the same.
                                val barWidth = size.width.toFloat() / visibleCount.coerceIn(24, 160)
                                // toInt truncates toward zero, so a drag of 2.5 bar widths moves 2
                                // bars and keeps half a bar in dragged.
                                val bars = (dragged / barWidth).toInt()
                                if (bars != 0) {
                                    dragged -= bars * barWidth
                                    // Recomputed from the current endTime instead of end, because
                                    // end belongs to the composition in which this gesture block
                                    // was started.
                                    val currentEnd = endTime?.let { time -> candles.indexOfLast { it.time <= time } + 1 }
                                        ?.takeIf { it > 0 } ?: candles.size
                                    // Dragging right (positive amount) moves back in time.
                                    // Example: end 200 and a 3-bar drag give 197, so endTime
                                    // becomes the time of candle index 196; the window never ends
                                    // before the first candle.
                                    val nextEnd = (currentEnd - bars).coerceIn(1, candles.size)
                                    // Reaching the newest candle returns to live mode instead of
                                    // pinning its time.
                                    endTime = if (nextEnd >= candles.size) null else candles[nextEnd - 1].time
                                }
                            }
                        }
                        .pointerInput(visible.map { it.time }) {
                            // Keyed on the visible times so taps map onto the current window.
                            detectTapGestures(
                                onDoubleTap = { selected = null; endTime = null },
                                onTap = {
                                    selected = visible[(it.x / (size.width.toFloat() / visible.size)).toInt()
                                        .coerceIn(0, visible.lastIndex)].time
                                }
                            )
                        }
                        .semantics {
                            // Times appear here as raw epoch seconds.
                            contentDescription =
                                "Candlestick chart, ${visible.size} bars from ${visible.first().time} to ${visible.last().time}. " +
                                        "Open ${number(active.open)}, high ${number(active.high)}, low ${number(active.low)}, " +
                                        "close ${number(active.close)}, volume ${number(active.volume)}. " +
                                        "Tap for crosshair, double tap to return to latest. Swipe horizontally for history."
                        }) {
                    val width = size.width
                    // Reserves 22dp at the bottom for time labels; with volume on, candles take
                    // the top 76% and volume bars sit below an 8dp gap.
                    val bottomAxis = 22.dp.toPx()
                    val chartHeight = size.height - bottomAxis
                    val candleHeight = chartHeight * if (showVolume) .76f else 1f
                    val volumeTop = candleHeight + 8.dp.toPx()
                    val step = width / visible.size
                    // y maps maxPrice to 0 and minPrice to candleHeight; x centres bar i in its
                    // slot of width step.
                    fun y(v: Double) = ((maxPrice - v) / range * candleHeight).toFloat()
                    fun x(i: Int) = step * (i + .5f)
                    // Five grid lines at quarters of the candle area, matching the five axis
                    // labels.
                    repeat(5) {
                        val yy = it * candleHeight / 4f
                        drawLine(gridColor, Offset(0f, yy), Offset(width, yy), 1f)
                    }
                    val textPaint =
                        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                            color =
                                muted.toArgb(); textSize = 9.dp.toPx()
                        }
                    repeat(4) {
                        // Example: 64 bars give indices 0, 21, 42 and 63; with one bar all four
                        // labels sit on index 0.
                        val index = (visible.lastIndex * it / 3)
                        val xx = x(index)
                        drawLine(gridColor, Offset(xx, 0f), Offset(xx, chartHeight), 1f)
                        drawContext.canvas.nativeCanvas.drawText(
                            timeFormat.format(Instant.ofEpochSecond(visible[index].time)),
                            (xx).coerceIn(
                                0f,
                                (width - 32.dp.toPx()).coerceAtLeast(0f)
                            ),
                            size.height - 5.dp.toPx(),
                            textPaint
                        )
                    }
                    // The filled area needs at least two points to enclose anything.
                    if (line && visible.size > 1) {
                        val area =
                            Path().apply {
                                moveTo(x(0), candleHeight)
                                visible.forEachIndexed { i, c -> lineTo(x(i), y(c.close.toDouble())) }
                                lineTo(x(visible.lastIndex), candleHeight)
                                close()
                            }
                        drawPath(
                            area,
                            Brush.verticalGradient(
                                listOf(gold.copy(alpha = .28f), gold.copy(alpha = .02f)),
                                0f,
                                candleHeight
                            )
                        )
                    }
                    visible.forEachIndexed { i, c ->
                        val color = if (c.close >= c.open) up else down
                        if (line) {
                            // Each segment joins the previous close to this one, so the first
                            // candle starts no segment.
                            if (i > 0) drawLine(
                                gold,
                                Offset(x(i - 1), y(visible[i - 1].close.toDouble())),
                                Offset(x(i), y(c.close.toDouble())),
                                1.5f.dp.toPx()
                            )
                        } else {
                            // Wick from high to low, 1dp wide.
                            drawLine(
                                color,
                                Offset(x(i), y(c.high.toDouble())),
                                Offset(x(i), y(c.low.toDouble())),
                                1f.dp.toPx()
                            )
                            val closeY = y(c.close.toDouble())
                            val openY = y(c.open.toDouble())
                            // Body 70% of the slot wide; when open and close are under 1px apart
                            // it is drawn 1px tall so the candle stays visible.
                            drawLine(
                                color,
                                Offset(x(i), openY),
                                Offset(
                                    x(i),
                                    if (abs(closeY - openY) < 1f) openY + 1f else closeY
                                ),
                                step * .7f
                            )
                        }
                        if (showVolume) {
                            // The largest visible volume fills the whole space from chartHeight up
                            // to volumeTop.
                            val h =
                                ((chartHeight - volumeTop) * (c.volume.toDouble() / volumeMax)).toFloat()
                            drawLine(
                                color.copy(alpha = .55f),
                                Offset(x(i), chartHeight),
                                Offset(x(i), chartHeight - h),
                                step * .7f
                            )
                        }
                    }
                    // Clipping keeps average lines that leave the price range from drawing over
                    // the volume area.
                    clipRect(0f, 0f, width, candleHeight) {
                        // Segment i joins value positions i and i+1; pairs with a null end are
                        // skipped.
                        averages.forEachIndexed { index, (_, values) ->
                            values.zipWithNext().forEachIndexed { i, (from, to) ->
                                if (from != null && to != null) drawLine(
                                    averageColors[index],
                                    Offset(x(i), y(from)),
                                    Offset(x(i + 1), y(to)),
                                    1.dp.toPx()
                                )
                            }
                        }
                    }
                    if (showVolume) drawLine(gridColor, Offset(0f, volumeTop), Offset(width, volumeTop), 1f)
                    // Dashed marker at the latest close of the whole series.
                    val last = candles.last()
                    // Clipped because, while browsing history, the latest close can lie outside
                    // the visible price range.
                    clipRect(0f, 0f, width, candleHeight) {
                        drawLine(
                            lastColor.copy(alpha = .6f),
                            Offset(0f, y(last.close.toDouble())),
                            Offset(width, y(last.close.toDouble())),
                            1f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
                        )
                    }
                    // The crosshair is drawn only if the selected candle is in the window; there
                    // active is that candle, so the horizontal line marks its close.
                    selected?.let { time ->
                        val index = visible.indexOfFirst { it.time == time }
                        if (index >= 0) {
                            drawLine(
                                muted,
                                Offset(x(index), 0f),
                                Offset(x(index), chartHeight),
                                1f
                            )
                            drawLine(
                                muted,
                                Offset(0f, y(active.close.toDouble())),
                                Offset(width, y(active.close.toDouble())),
                                1f
                            )
                        }
                    }
                }
            }
            // Price axis with a highlighted label for the latest close.
            Canvas(Modifier.width(72.dp).height(if (expanded) 400.dp else 300.dp)) {
                // Matches candleHeight in the plot, since both canvases share the height and the
                // 22dp bottom margin.
                val axisHeight = (size.height - 22.dp.toPx()) * if (showVolume) .76f else 1f
                val axisPaint =
                    android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                        color = muted.toArgb(); textSize = 9.dp.toPx()
                    }
                // Labels run from maxPrice down to minPrice in quarters, shifted 4dp down and
                // clamped so text stays inside the candle area.
                repeat(5) {
                    drawContext.canvas.nativeCanvas.drawText(
                        number(BigDecimal.valueOf(maxPrice - it * range / 4), priceDecimals),
                        4.dp.toPx(),
                        (it * axisHeight / 4f + 4.dp.toPx()).coerceIn(10.dp.toPx(), axisHeight),
                        axisPaint
                    )
                }
                val last = candles.last()
                val close = last.close.toDouble()
                // The highlighted label is drawn only when the latest close falls inside the
                // visible price range.
                if (minPrice <= close && close <= maxPrice) {
                    // Clamped so the 18dp box stays fully inside the axis area.
                    val labelY = ((maxPrice - last.close.toDouble()) / range * axisHeight).toFloat()
                        .coerceIn(10.dp.toPx(), axisHeight - 10.dp.toPx())
                    drawRect(
                        lastColor,
                        Offset(0f, labelY - 9.dp.toPx()),
                        Size(size.width, 18.dp.toPx())
                    )
                    // Changed after the grid labels are drawn, so only the highlighted label text
                    // is black.
                    axisPaint.color = Color.Black.toArgb()
                    drawContext.canvas.nativeCanvas.drawText(
                        number(last.close, priceDecimals),
                        4.dp.toPx(),
                        labelY + 3.dp.toPx(),
                        axisPaint
                    )
                }
            }
        }
    }
}
