/*
 * Forwards to chart with the same revision and returns its result.
 */
package com.brilelia.nativeapp.feature.spot

internal suspend fun SpotViewModel.refreshChart(revision: Int) = chart(revision)
