/*
 * Shared icon lambdas for the passive face capture screen. Both are white 23dp icons. The camera
 * switch has no content description, while the back arrow is labelled "Back".
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R

/**
 * Each lambda is a property of a singleton object, so it is created once and reused rather than
 * rebuilt by each caller.
 */
object ComposableSingletonsPassiveFaceCaptureScreenKt {
    // Camera switch icon
    internal val cameraSwitchIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_camera_switch),
            contentDescription = null,
            modifier = Modifier.size(23.dp),
            tint = Color.White
        )
    }

    // Back arrow icon
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(23.dp),
            tint = Color.White
        )
    }
}
