/*
 * Orders markets by change, largest first, by swapping the arguments passed to compareValues.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

import kotlin.comparisons.compareValues

internal class ChangeDescendingComparator : Comparator<Market> {
    override fun compare(a: Market, b: Market): Int = compareValues(b.change, a.change)
}
