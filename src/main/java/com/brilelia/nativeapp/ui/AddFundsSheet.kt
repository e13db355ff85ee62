package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.panel

/** The ways to fund the account; each opens its service by id. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddFundsSheet(onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = panel) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text("Add funds", style = MaterialTheme.typography.titleLarge)
            NavigationRow("Deposit crypto", { onOpen("deposit") }, "Receive from another wallet or exchange")
            NavigationRow("Deposit INR", { onOpen("fiat") }, "Bank transfer to your account")
            NavigationRow("Buy crypto", { onOpen("buy") }, "Pay with a saved payment method")
            NavigationRow("P2P", { onOpen("p2p") }, "Buy from other users")
            NavigationRow("Transfer", { onOpen("transfer") }, "Move funds between your accounts")
        }
    }
}
