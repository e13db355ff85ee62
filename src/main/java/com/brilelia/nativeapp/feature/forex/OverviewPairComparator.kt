/*
 * Sorts forex instruments in ascending order of pair, with overviewOrder as the only way to obtain
 * the private comparator.
 */
package com.brilelia.nativeapp.feature.forex

private class OverviewPairComparator : Comparator<ForexInstrument> { override fun compare(left: ForexInstrument, right: ForexInstrument) = compareValues(left.pair, right.pair) }

internal fun overviewOrder(): Comparator<ForexInstrument> = OverviewPairComparator()
