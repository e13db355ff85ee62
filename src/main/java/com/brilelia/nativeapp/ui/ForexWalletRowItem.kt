/*
 * Draws one wallet balance row in a lazy list from the JSON object at the given index. The row
 * shows the symbol's mark, the symbol, the available amount and the held amount. Tapping the row
 * stores that JSON object in the shared balance-detail state, so any code that reads this state
 * can show the details.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.Hairline
import com.brilelia.nativeapp.ui.design.Muted
import com.brilelia.nativeapp.ui.design.number
import org.json.JSONObject

/**
 * Every item must be a JSONObject, because any other item makes the cast throw. The row is at
 * least 72 dp tall.
 */
@Composable
internal fun forexWalletRowItem(items: List<Any?>, balanceDetailDelegate: MutableState<Any?>): @Composable (LazyItemScope.(Int) -> Unit) = { i ->
                val row = items[i] as JSONObject
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable { balanceDetailDelegate.value = row }.padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CoinMark(row.optString("symbol"))
                    Text(row.optString("symbol"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Column(horizontalAlignment = Alignment.End) {
                        // If the available value doesn't parse as a decimal, a dash is shown
                        // instead of a formatted number. This includes a missing key, which
                        // optString turns into empty text.
                        Text(row.optString("available").toBigDecimalOrNull()?.let(::number) ?: "—")
                        // Held is shown as raw text without number formatting.
                        Text("Held ${row.optString("held")}", color = Muted, style = MaterialTheme.typography.labelSmall)
                    }
                    Icon(Icons.Outlined.ChevronRight, contentDescription = "Balance details", tint = Muted)
                }
                HorizontalDivider(color = Hairline.copy(alpha = .4f))
            }
