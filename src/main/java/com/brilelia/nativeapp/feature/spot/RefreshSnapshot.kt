/*
 * Fetches the spot snapshot for the pair in the given state and hands its book to applyBook with
 * the revision. Any other failure, including a missing book, sets a delayed-data error.
 */
package com.brilelia.nativeapp.feature.spot

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun SpotViewModel.refreshSnapshot(
    before: SpotState,
    revision: Int
) {
    try {
        val response = api.request(
            "trade/spot/snapshot?pairId=${before.pairId}"
        )
        applyBook(response.getJSONObject("book"), revision)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure from an older revision is dropped so it cannot overwrite newer state.
        if (revision == generation) {
            mutable.update {
                it.copy(
                    error =
                        "Market data delayed. Retrying automatically."
                )
            }
        }
    }
}
