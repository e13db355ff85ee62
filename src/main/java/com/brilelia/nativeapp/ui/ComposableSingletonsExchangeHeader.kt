/*
 * Holds three fixed composable lambdas that each draw one outlined icon in the ink colour: an
 * account circle, a support headset and a notifications bell. Each is a single `val` in an object,
 * so every use shares one instance instead of building a new lambda. None of them takes parameters
 * or holds state, and they are sized 30, 22 and 23 dp.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.ink

// Shared icon slots of the exchange header
object ComposableSingletonsExchangeHeader {
    /**
     * The account icon is the largest of the three at 30 dp, and its content description is what
     * accessibility services read out.
     */
    internal val `lambda$_2141084989`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.AccountCircle,
            contentDescription = "Account centre",
            modifier = Modifier.size(30.dp),
            tint = ink,
        )
    }

    internal val `lambda$_601867284`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.HeadsetMic,
            contentDescription = "Support",
            modifier = Modifier.size(22.dp),
            tint = ink,
        )
    }

    /**
     * Its content description labels the bell for screen readers.
     */
    internal val `lambda$2089096139`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.NotificationsNone,
            contentDescription = "Notifications",
            modifier = Modifier.size(23.dp),
            tint = ink,
        )
    }
}
