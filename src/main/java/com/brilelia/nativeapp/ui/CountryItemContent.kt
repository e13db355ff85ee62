/*
 * Renders one tappable country row in a lazy list. The label is taken from items at the given
 * index, and a click writes that label into the shared country state and sets the expanded state
 * to false. invoke first adds change checks for the scope and index to a dirty bit set, then
 * either composes the button or skips the group.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Row content of the country list: picking an entry stores it and closes the selector.
private class CountryItemContent(
    private val items: List<String>,
    private val countryDelegate: MutableState<String>,
    private val expandedDelegate: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The 0x6 bits of changed record whether the caller already knows if the scope changed.
        // The scope is compared only when they are clear, adding 0x4 if it changed or 0x2 if it is
        // the same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipping needs the masked bits to equal 0x92. With changed = 0 and an unchanged scope
        // and index, dirty is 0x12 and stays 0x12 after the mask, so the row still composes.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item = items[index]
            val country = countryDelegate
            val expanded = expandedDelegate

            composer.startReplaceGroup(-2044104662)
            sourceInformation(composer, "CN(iso)*328@21860L35,328@21897L74,328@21849L122:ConnectedAccountScreens.kt#d4oko5")
            sourceInformationMarkerStart(composer, 1180987394, "CC(remember):ConnectedAccountScreens.kt#9igjgp")
            // The click lambda is cached and rebuilt only when the item string differs or nothing
            // is stored yet, so TextButton keeps getting the same callback.
            val itemChanged = composer.changed(item)
            var remembered = composer.rememberedValue()
            if (itemChanged || remembered === Composer.Empty) {
                remembered = {
                    country.value = item
                    expanded.value = false
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)

            TextButton(onClick) {
                Text(item, color = Color(0xFF111111), fontSize = 16.sp)
            }
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
