/*
 * Shows the funding choices in a modal bottom sheet. Each row calls onOpen with a fixed route key:
 * "deposit", "fiat", "buy" or "p2p". A dismiss request goes to onDismiss.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.panel

/** The ways to fund the account, each opened as its service route. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddFundsSheet(onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to its expanded state and
    // has no half-open stop.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = panel) {
        // The "add-funds-sheet" test tag lets UI tests find the sheet's content.
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp).testTag("add-funds-sheet")) {
            Text("Add funds", style = MaterialTheme.typography.titleLarge)
            // A tap only calls onOpen and never onDismiss, so the caller of onOpen decides whether
            // the sheet closes after a choice.
            NavigationRow("Deposit crypto", { onOpen("deposit") }, "Send crypto to your address on a supported network")
            NavigationRow("Deposit INR", { onOpen("fiat") }, "Bank transfer or UPI, with the payment receipt")
            NavigationRow("Buy crypto with INR", { onOpen("buy") }, "Express buy from P2P offers")
            NavigationRow("P2P trading", { onOpen("p2p") }, "Trade with other users by local payment methods")
        }
    }
}
