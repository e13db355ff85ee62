package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the withdrawal QR input, keyed as the Compose compiler keys them.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsWithdrawalQrInput {

    // Label of the camera scan button.
    internal val `lambda$1282986964` = composableLambdaInstance(1282986964, false, @Composable { _: RowScope ->
        Text("Scan with camera")
    }) as Function3<RowScope, Composer, Int, Unit>

    // Label of the image picker button.
    internal val `lambda$436708555` = composableLambdaInstance(436708555, false, @Composable { _: RowScope ->
        Text("Choose QR image")
    }) as Function3<RowScope, Composer, Int, Unit>

    // Confirm button of the scanned address dialog.
    internal val `lambda$-609484760` = composableLambdaInstance(-609484760, false, @Composable { _: RowScope ->
        Text("Use address")
    }) as Function3<RowScope, Composer, Int, Unit>

    // Dismiss button of the scanned address dialog.
    internal val `lambda$1549599334` = composableLambdaInstance(1549599334, false, @Composable { _: RowScope ->
        Text("Cancel")
    }) as Function3<RowScope, Composer, Int, Unit>

    // Title of the scanned address dialog.
    internal val `lambda$1420060157` = composableLambdaInstance(1420060157, false, @Composable {
        // Unlike the button labels, this title slot takes no RowScope receiver, so its lambda is
        // typed as Function2 of only the Composer and the changed flags. Like the others, it
        // captures no state, which is why it is created untracked.
        Text("Use scanned address?")
    }) as Function2<Composer, Int, Unit>
}
