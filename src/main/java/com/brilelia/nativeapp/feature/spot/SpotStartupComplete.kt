/*
 * Startup counts as complete when signed out, on error, or once connected with balances,
 * declarationRequired and book loaded.
 */
package com.brilelia.nativeapp.feature.spot

internal fun isStartupComplete(state: SpotState): Boolean =
    !state.signedIn ||
        state.error != null ||
        (state.connected &&
            state.balances != null &&
            state.declarationRequired != null &&
            state.book != null)
