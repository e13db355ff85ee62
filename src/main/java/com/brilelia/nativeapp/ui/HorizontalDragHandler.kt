/*
 * Turns horizontal chart drags into whole-candle moves of the window end stored in endTimeState,
 * where null means the newest candle. Drag pixels accumulate until they cover a candle width.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.brilelia.nativeapp.data.Candle

internal class HorizontalDragHandler(
    private val visibleCount: Int,
    private val candles: List<Candle>,
    private val endTimeState: MutableState<Long?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var drag = 0f
        detectHorizontalDragGestures { change, amount ->
            change.consume()
            drag += amount
            // Width of one candle, with the visible count clamped to the chart's zoom range
            val step = size.width.toFloat() / visibleCount.coerceIn(24, 160)
            // For example, with width 800 and count 40, the step is 20, so 45 px gives 2 steps and
            // leaves 5 px in drag.
            val candleSteps = (drag / step).toInt()
            if (candleSteps == 0) return@detectHorizontalDragGestures
            val end = endTimeState.value?.let { time ->
                candles.indexOfLast { it.time <= time } + 1
            } ?: candles.size
            // Dragging right moves the end earlier; the lower bound keeps a full window visible,
            // or every candle if there are fewer.
            val nextEnd = (end - candleSteps).coerceIn(minOf(visibleCount, candles.size), candles.size)
            endTimeState.value = if (nextEnd == candles.size) null else candles[nextEnd - 1].time
            drag -= candleSteps * step
        }
    }
}
