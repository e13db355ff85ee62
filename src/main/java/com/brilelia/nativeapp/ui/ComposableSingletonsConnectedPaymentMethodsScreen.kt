/*
 * Holds fixed pieces of UI, mostly text, for the connected payment methods screen as composable
 * lambdas inside one object, so each piece is built once and shared by every caller. The lambdas
 * fall into three groups by receiver. LazyItemScope ones render as items of a lazy list. RowScope
 * ones fill row-shaped content slots such as button labels. The ones with no receiver suit plain
 * composable slots, such as a dialog's title or body text. None of them reads or keeps state, so
 * the order of calls does not matter.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.negative

@Suppress("ClassName")
internal object ComposableSingletonsConnectedPaymentMethodsScreen {
    @JvmField
    internal var howBuyersPayText: @Composable (LazyItemScope.() -> Unit) = {
        Text("Choose how buyers pay you. Use a bank account or UPI ID in your own name.", color = muted)
    }

    @JvmField
    internal var loadingBar: @Composable (LazyItemScope.() -> Unit) = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    @JvmField
    internal var reviewedMethodsLabel: @Composable (RowScope.() -> Unit) = {
        Text("I reviewed methods")
    }

    @JvmField
    internal var noMethodsState: @Composable (LazyItemScope.() -> Unit) = {
        EmptyState("No receiving methods", "Add your bank account or UPI ID to receive payments.")
    }

    @JvmField
    internal var `lambda-5`: @Composable (RowScope.() -> Unit) = {
        Text("Add receiving method")
    }

    @JvmField
    internal var cancelEditLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancel edit")
    }

    @JvmField
    internal var ownAccountNote: @Composable (LazyItemScope.() -> Unit) = {
        Text("Use your own account. Pending methods become available after verification.", color = muted)
    }

    @JvmField
    internal var authenticatorNote: @Composable (LazyItemScope.() -> Unit) = {
        Text("Set up an authenticator in Profile → Security, then enter its current code to save these details.", color = muted)
    }

    @JvmField
    internal var reviewMethodLabel: @Composable (RowScope.() -> Unit) = {
        Text("Review receiving method")
    }

    @JvmField
    internal var editMethodLabel: @Composable (RowScope.() -> Unit) = {
        Text("Edit method")
    }

    @JvmField
    internal var removeMethodLabel: @Composable (RowScope.() -> Unit) = {
        Text("Remove method", color = negative)
    }

    @JvmField
    internal var removeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Remove")
    }

    @JvmField
    internal var keepMethodLabel: @Composable (RowScope.() -> Unit) = {
        Text("Keep method")
    }

    @JvmField
    internal var removeMethodText: @Composable (() -> Unit) = {
        Text("Remove these details from future payment selection? Historical orders and payouts retain their records. Active use can block removal.")
    }

    @JvmField
    internal var removeMethodTitle: @Composable (() -> Unit) = {
        Text("Remove receiving method?")
    }

    @JvmField
    internal var backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Back")
    }

    @JvmField
    internal var confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text("Confirm")
    }

    @JvmField
    internal var saveMethodTitle: @Composable (() -> Unit) = {
        Text("Save receiving method?")
    }
}
