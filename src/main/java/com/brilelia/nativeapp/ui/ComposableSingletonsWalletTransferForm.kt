package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.ui.design.muted

// Shared composable lambdas of the wallet transfer form, keyed as the Compose compiler keys them.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsWalletTransferForm {

    // Muted 22dp wallet icon.
    internal val `lambda$-1844021013` = composableLambdaInstance(-1844021013, false, @Composable { _: String ->
        Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.size(22.dp), muted)
    }) as Function3<String, Composer, Int, Unit>

    // Muted 22dp wallet icon.
    internal val `lambda$-759114654` = composableLambdaInstance(-759114654, false, @Composable { _: String ->
        Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.size(22.dp), muted)
    }) as Function3<String, Composer, Int, Unit>

    // Label of the "Max" text button.
    internal val `lambda$-731853309` = composableLambdaInstance(-731853309, false, @Composable { _: RowScope ->
        Text("Max")
    }) as Function3<RowScope, Composer, Int, Unit>

    // Label of the review button.
    internal val `lambda$-1211948914` = composableLambdaInstance(-1211948914, false, @Composable { _: RowScope ->
        Text("Review transfer")
    }) as Function3<RowScope, Composer, Int, Unit>
}
