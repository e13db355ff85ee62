/*
 * Draws one transfer entry in a lazy list as a summary line, followed by its formatted creation
 * time in small muted text.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brilelia.nativeapp.ui.design.Muted
import org.json.JSONObject

/**
 * Only a direction of exactly "in" reads Spot → Forex. Any other value, including a missing one,
 * reads Forex → Spot.
 */
@Composable
internal fun forexWalletSummaryItem(items: List<Any?>): @Composable (LazyItemScope.(Int) -> Unit) = { i ->
                val row = items[i] as JSONObject
                SummaryLine(if (row.optString("direction") == "in") "Spot → Forex" else "Forex → Spot", "${row.optString("amount")} ${row.optString("symbol")}")
                Text(displayEventDate(row.optString("createdAt")), color = Muted, style = MaterialTheme.typography.labelSmall)
            }
