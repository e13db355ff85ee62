/*
 * Forwards to account with the same revision and returns its result.
 */
package com.brilelia.nativeapp.feature.spot

internal suspend fun SpotViewModel.refreshAccount(revision: Int) = account(revision)
