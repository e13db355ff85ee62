/*
 * Lays children out left to right and wraps them onto a new row when the next one would overflow
 * the maximum width, optionally centering each row. One remembered measure policy measures every
 * child and groups the results into rows. It then sizes the layout from the widest row and the
 * summed row heights, and places the rows top to bottom.
 */
package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun DiditFlowRow(
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp = 0.dp,
    verticalSpacing: Dp = 0.dp,
    centerRows: Boolean = false,
    content: @Composable () -> Unit
) {
    // Keying remember on the three parameters rebuilds the policy only when spacing or centering
    // changes.
    val measurePolicy = remember(horizontalSpacing, verticalSpacing, centerRows) {
        MeasurePolicy { measurables, constraints ->
            val horizontalSpacingPx = horizontalSpacing.roundToPx()
            val verticalSpacingPx = verticalSpacing.roundToPx()
            // Zeroing the minimums lets each child take its natural size instead of being
            // stretched to the parent's minimum.
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)

            val rows = mutableListOf<MutableList<Placeable>>()
            var currentRow = mutableListOf<Placeable>()
            var currentRowWidth = 0

            // Wrap to a new row once the next child would exceed the maximum width
            measurables.forEach { measurable ->
                val placeable = measurable.measure(childConstraints)
                val nextRowWidth = if (currentRow.isEmpty()) {
                    placeable.width
                } else {
                    currentRowWidth + horizontalSpacingPx + placeable.width
                }

                // A child that starts an empty row is never wrapped, so a child wider than
                // maxWidth still gets a row of its own.
                if (currentRow.isNotEmpty() && nextRowWidth > constraints.maxWidth) {
                    rows += currentRow
                    currentRow = mutableListOf()
                    currentRowWidth = placeable.width
                } else {
                    currentRowWidth = nextRowWidth
                }
                currentRow += placeable
            }

            if (currentRow.isNotEmpty()) {
                rows += currentRow
            }

            val rowWidths = rows.map { row ->
                row.sumOf { placeable -> placeable.width } +
                    (row.size - 1) * horizontalSpacingPx
            }
            val rowHeights = rows.map { row -> row.maxOf { placeable -> placeable.height } }
            val layoutWidth = (rowWidths.maxOrNull() ?: 0)
                .coerceIn(constraints.minWidth, constraints.maxWidth)
            // With no children there are zero rows, so the gap count is coerced from -1 to 0 and
            // no negative spacing is added.
            val layoutHeight = (
                rowHeights.sum() +
                    (rows.size - 1).coerceAtLeast(0) * verticalSpacingPx
                ).coerceIn(constraints.minHeight, constraints.maxHeight)

            layout(layoutWidth, layoutHeight) {
                var y = 0
                rows.forEachIndexed { index, row ->
                    var x = if (centerRows) {
                        ((layoutWidth - rowWidths[index]) / 2).coerceAtLeast(0)
                    } else {
                        0
                    }
                    row.forEach { placeable ->
                        placeable.placeRelative(x = x, y = y)
                        x += placeable.width + horizontalSpacingPx
                    }
                    y += rowHeights[index] + verticalSpacingPx
                }
            }
        }
    }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}
