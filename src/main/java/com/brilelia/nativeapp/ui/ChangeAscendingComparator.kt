/*
 * Orders markets by their change value, smallest first, using compareValues on both changes.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

import kotlin.comparisons.compareValues

internal class ChangeAscendingComparator : Comparator<Market> {
    override fun compare(a: Market, b: Market): Int = compareValues(a.change, b.change)
}
