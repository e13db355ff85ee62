/*
 * Delegates to refresh with the same revision and returns its result unchanged.
 */
package com.brilelia.nativeapp.feature.spot

internal suspend fun SpotViewModel.refreshAfterConnect(
    revision: Int
) = refresh(revision)
