/*
 * Draws the icon for a given phone channel at 24dp, tinted with the theme's buttonText2 colour.
 * channelIconRes picks the drawable, and a null contentDescription leaves the icon unannounced to
 * accessibility services.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun AlternateChannelIcon(alternateChannel: PhoneChannel) {
    val iconRes = channelIconRes(alternateChannel)
    Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = ThemeManager.buttonText2,
    )
}
