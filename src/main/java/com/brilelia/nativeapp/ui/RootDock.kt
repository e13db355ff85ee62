/*
 * RootDock draws a bottom navigation bar of RootTab entries. It uses one row, or rows of three
 * when the system font scale is large. Each row keeps its own horizontal drag position. While a
 * drag is in progress, the tab under the finger is highlighted, and releasing the drag passes that
 * tab to onSelect. A tap also calls onSelect, through the selectable modifier. Icon tint and press
 * scale animate with springs, or change at once when LocalGlass reports reduceMotion. tabAt turns
 * a pixel x position into a tab of the row.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilelia.nativeapp.ui.design.LocalGlass
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.panel

@Composable
fun RootDock(
    selected: RootTab,
    onSelect: (RootTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Above a font scale of 1.3 the entries are split into chunks of three, so the five tabs
    // become a row of 3 and a row of 2, leaving wider cells for enlarged labels.
    val rows = if (LocalDensity.current.fontScale > 1.3f) RootTab.entries.chunked(3) else listOf(RootTab.entries.toList())
    val reduceMotion = LocalGlass.current.reduceMotion
    Box(
        modifier
            .widthIn(max = 680.dp)
            .fillMaxWidth()
            .background(panel)
            .testTag("fluid-dock"),
    ) {
        Column(Modifier.fillMaxWidth()) {
            rows.forEach { row ->
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Each row divides the full width by its own tab count, matching the equal
                    // split that weight(1f) gives its cells, so a two-tab row has wider cells than
                    // a three-tab row.
                    val cellWidth = maxWidth / row.size
                    val cellPx = with(LocalDensity.current) { cellWidth.toPx() }
                    // Null means no drag is in progress; keying remember on row resets the drag
                    // state whenever the row's tab list changes.
                    var dragX by remember(row) { mutableStateOf<Float?>(null) }
                    // While dragging, the tab under the finger is highlighted instead of the selected one.
                    val visual = dragX?.let { tabAt(row, cellPx, it) } ?: selected
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .pointerInput(row, cellPx) {
                                // The gesture block is keyed on row and cellPx so it restarts with
                                // current values after a width change; otherwise it would keep
                                // mapping positions with a stale cell width.
                                detectHorizontalDragGestures(
                                    onDragStart = { dragX = it.x },
                                    onHorizontalDrag = { change, _ -> dragX = change.position.x; change.consume() },
                                    onDragEnd = {
                                        val target = dragX?.let { tabAt(row, cellPx, it) }
                                        dragX = null
                                        target?.let(onSelect)
                                    },
                                    onDragCancel = { dragX = null },
                                )
                            },
                    ) {
                        // Each tab remembers its own MutableInteractionSource so that pressing one
                        // tab does not shrink the others.
                        row.forEach { tab ->
                            val interaction = remember { MutableInteractionSource() }
                            val pressed by interaction.collectIsPressedAsState()
                            // active follows the drag highlight, while the selectable below is
                            // passed the real selection, so accessibility still reports the
                            // committed tab during a drag.
                            val active = visual == tab
                            val iconTint by animateColorAsState(
                                if (active) gold else muted,
                                if (reduceMotion) snap() else spring(stiffness = 800f),
                                label = "Navigation selection",
                            )
                            // The interaction source is shared with selectable, which emits the
                            // press events. With indication set to null, this shrink to 0.94 is
                            // the only visual press feedback.
                            val scale by animateFloatAsState(
                                if (pressed) 0.94f else 1f,
                                if (reduceMotion) snap() else spring(
                                    stiffness = 700f,
                                ),
                                label = "Navigation press",
                            )
                            // Labels use the same visual state as the tint, so the bolder weight
                            // moves with the drag highlight.
                            val labelWeight = if (active) FontWeight.SemiBold else FontWeight.Medium
                            Column(
                                Modifier
                                    .weight(1f)
                                    .then(Modifier.testTag("tab-${tab.name}"))
                                    .semantics { contentDescription = tab.label }
                                    .selectable(
                                        selected = selected == tab,
                                        interactionSource = interaction,
                                        indication = null,
                                        role = Role.Tab,
                                        onClick = { onSelect(tab) },
                                    )
                                    .heightIn(min = 64.dp)
                                    .padding(top = 10.dp, bottom = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Box(
                                    Modifier
                                        .size(24.dp)
                                        .scale(scale),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // This when has no else branch and covers all five entries, so
                                    // adding a RootTab value requires a new branch here.
                                    val iconVector = when (tab) {
                                        RootTab.Home -> Icons.Filled.Home
                                        RootTab.Markets -> Icons.Filled.BarChart
                                        RootTab.Trade -> Icons.Filled.SwapHoriz
                                        RootTab.Forex -> Icons.Filled.Public
                                        RootTab.Assets -> Icons.Filled.AccountBalanceWallet
                                    }
                                    // The icon's description is null because the enclosing
                                    // Column's semantics already expose tab.label.
                                    Icon(iconVector, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
                                }
                                Spacer(Modifier.height(5.dp))
                                // The label reuses iconTint so that text and icon fade between
                                // gold and muted together.
                                Text(
                                    text = tab.label,
                                    color = iconTint,
                                    fontSize = 12.sp,
                                    fontWeight = labelWeight,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.padding(horizontal = 2.dp),
                                    lineHeight = 18.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The index is x divided by the cell width, truncated and then clamped to the row. With cellPx
 * 200, x 450 gives 2. A slightly negative x such as -30 truncates to 0, and x 700 in a three-tab
 * row gives 3, clamped to 2. A drag past either edge therefore selects the edge tab.
 */
private fun tabAt(list: List<RootTab>, cellPx: Float, x: Float) =
    list[(x / cellPx).toInt().coerceIn(list.indices)]
