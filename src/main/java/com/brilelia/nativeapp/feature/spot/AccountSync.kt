/*
 * Suspends while delegating to account with the caller's revision unchanged.
 */
package com.brilelia.nativeapp.feature.spot

internal suspend fun SpotViewModel.accountSync(
    revision: Int
) = account(revision)
