/*
 * Keeps three nullable ad holders, first, second and third, in step with the P2P view model. The
 * select helpers store the chosen ad JSON in one holder. Each action helper clears that same
 * holder and then passes the ad's "id" to the view model.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Click handlers for the connected P2P screen that reset or change ad state
// through the P2P view model. assignFirstAd, assignSecondAd and assignThirdAd
// are declared alongside the screen composable.
private fun resetAdStates(
    p2pViewModel: com.brilelia.nativeapp.feature.services.P2pViewModel,
    firstAdOpenJson: MutableState<JSONObject?>,
    activeAdJson: MutableState<JSONObject?>,
    inviteAdJson: MutableState<JSONObject?>
) {
    // All three holders are emptied before closeAds is called, so none keeps an ad.
    firstAdOpenJson.value = null
    activeAdJson.value = null
    inviteAdJson.value = null
    p2pViewModel.closeAds()
}

private fun selectFirstAd(selectedAdJson: JSONObject, firstAdOpenJson: MutableState<JSONObject?>) {
    assignFirstAd(firstAdOpenJson, selectedAdJson)
}

private fun selectThirdAd(selectedAdJson: JSONObject, inviteAdJson: MutableState<JSONObject?>) {
    assignThirdAd(inviteAdJson, selectedAdJson)
}

private fun selectSecondAd(selectedAdJson: JSONObject, activeAdJson: MutableState<JSONObject?>) {
    assignSecondAd(activeAdJson, selectedAdJson)
}

private fun toggleAdById(
    p2pViewModel: com.brilelia.nativeapp.feature.services.P2pViewModel,
    selectedAdJson: JSONObject,
    firstAdOpenJson: MutableState<JSONObject?>
) {
    // The first holder is cleared before toggleAd runs, so it no longer holds the ad once the
    // toggle is sent.
    assignFirstAd(firstAdOpenJson, null)
    // optString returns a default instead of throwing when "id" is missing.
    p2pViewModel.toggleAd(selectedAdJson.optString("id"))
}

private fun toggleAdModeById(
    p2pViewModel: com.brilelia.nativeapp.feature.services.P2pViewModel,
    selectedAdJson: JSONObject,
    activeAdJson: MutableState<JSONObject?>
) {
    assignSecondAd(activeAdJson, null)
    p2pViewModel.toggleAdMode(selectedAdJson.optString("id"))
}

private fun removeAdById(
    p2pViewModel: com.brilelia.nativeapp.feature.services.P2pViewModel,
    selectedAdJson: JSONObject,
    inviteAdJson: MutableState<JSONObject?>
) {
    assignThirdAd(inviteAdJson, null)
    // Same clear-then-call order as the toggle helpers, on the third holder.
    p2pViewModel.removeAd(selectedAdJson.optString("id"))
}
