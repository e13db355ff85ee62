/*
 * Keeps three fixed composable icon lambdas as object properties, so each is created once and
 * reused wherever an icon slot takes one.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAuthComponentsKt {
    /**
     * Fingerprint icon, 28 dp, fixed grey tint; null contentDescription leaves it unlabelled for
     * accessibility.
     */
    val lambda_minus921886187: @Composable () -> Unit = {
        Icon(Icons.Outlined.Fingerprint, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFFB5BECA))
    }

    val lambda_minus591163654: @Composable () -> Unit = {
        GoogleIcon()
    }

    val lambda_minus256922895: @Composable () -> Unit = {
        FacebookIcon()
    }
}
