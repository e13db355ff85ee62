/*
 * Delegates to account with the same revision; nothing else happens here.
 */
package com.brilelia.nativeapp.feature.spot

internal suspend fun SpotViewModel.accountSyncRetry(
    revision: Int
) = account(revision)
