/*
 * Fills the row of a send button. While a code is being sent it shows only a 24dp spinner;
 * otherwise it shows the selected channel's icon, a small gap and the send label.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun RowScope.SendButtonContent(
    sendText: String,
    isSendingCode: State<Boolean>,
    selectedChannel: State<PhoneChannel>,
) {
    // Both arguments are State objects read inside this composable, so the content follows changes
    // in sending status and channel. The spinner replaces the icon and label entirely, so the
    // label is hidden while sending.
    if (isSendingCode.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = ThemeManager.buttonText1,
            strokeWidth = 2.5.dp,
        )
    } else {
        // The icon is tinted buttonText1. The Text below sets no colour, so it takes the content
        // colour supplied by the enclosing button.
        Icon(
            painterResource(channelIconRes(selectedChannel.value)),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeManager.buttonText1,
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Text(
            text = sendText,
            style = DiditTypography.button,
        )
    }
}
