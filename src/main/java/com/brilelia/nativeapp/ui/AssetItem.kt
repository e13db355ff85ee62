/*
 * Draws one asset row of a lazy list from the item at the given index. The row shows the coin
 * mark, the symbol and a balance total for the tab held in shared state, or a fixed mask when
 * hidden is set. Tapping the row writes the asset into the caller's selected state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.account.AccountAsset
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number

class AssetItem(
    private val items: List<AccountAsset>,
    private val tab: MutableState<String>,
    private val selected: MutableState<AccountAsset?>,
    private val hidden: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val asset = items[index]
            // Any tab other than Funding or Futures, including an unknown label, falls back to the
            // plain available and locked fields.
            val available = when (tab.value) {
                "Funding" -> asset.funding
                "Futures" -> asset.futures
                else -> asset.available
            }
            // Locked is chosen from the same tab read, so both figures in the total come from one
            // account section.
            val locked = when (tab.value) {
                "Funding" -> asset.fundingLocked
                "Futures" -> asset.futuresLocked
                else -> asset.locked
            }
            Row(
                Modifier.fillMaxWidth().clickable { selected.value = asset }.padding(vertical = 14.dp),
                Arrangement.spacedBy(12.dp),
                Alignment.CenterVertically
            ) {
                CoinMark(asset.symbol, iconUrl = asset.icon)
                // Weight 1 lets the symbol take the free width, pushing the total and chevron to
                // the end.
                Text(asset.symbol, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The shown total is available plus locked, so 2 available and 0.5 locked display
                // as 2.5 after number formatting.
                Text(if (hidden) "••••" else available.add(locked).number(), textAlign = TextAlign.End, style = MaterialTheme.typography.titleSmall)
                Icon(Icons.Outlined.ChevronRight, "Asset details", Modifier.size(18.dp), tint = muted)
            }
            HorizontalDivider(color = hairline.copy(alpha = .4f))
        }
    }
}
