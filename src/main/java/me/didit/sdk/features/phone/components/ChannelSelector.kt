package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * OTP delivery channel selection bottom sheet.
 *
 *  ┌─────────────────────────────────────────────┐
 *  │              Select Method               ⨯  │   ← Title + close button
 *  │  ┌───────────────────────────────────────┐  │
 *  │  │ 💬  SMS                          ◉    │  │   ← Inner rounded panel
 *  │  │ 📱  WhatsApp                     ○    │  │
 *  │  │ 🔵  Telegram                     ○    │  │
 *  │  │ 💜  Viber                        ○    │  │
 *  │  └───────────────────────────────────────┘  │
 *  └─────────────────────────────────────────────┘
 *
 * Each channel row shows the bundled drawable for the channel, tinted with
 * [PhoneChannel.iconColor]. Selecting a channel reports it via [onSelect]
 * and then dismisses the sheet.
 */
@Composable
internal fun ChannelSelector(
    channels: List<PhoneChannel>,
    selectedChannel: PhoneChannel,
    onSelect: (PhoneChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    SdkBottomSheet(
        onDismiss = onDismiss,
        containerColor = ThemeManager.background,
        scrimAlpha = 0.5f,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Header: centered title + trailing X button ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 0.dp,
                        vertical = DiditDimensions.spacingMD,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Title — centred horizontally within the header.
                Text(
                    text = stringResource(R.string.phone_select_method),
                    modifier = Modifier.align(Alignment.Center),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                )

                // X button — 30 dp, anchored to the header's end, vertically centred.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = DiditDimensions.spacingLG)
                        .size(30.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(14.dp),
                        tint = ThemeManager.surface1,
                    )
                }
            }

            // ── Inner rounded panel wrapping all channels ──────────────────────────
            // Background = surface2, corner radius = radiusButton, inner padding =
            // spacing-md, with spacing-xxl below the panel.
            val panelShape = RoundedCornerShape(ThemeManager.radiusButton)
            // The padding is applied before clip and background, so the horizontal inset and the
            // spacingXXL bottom gap stay outside the painted panel.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG, vertical = 0.dp)
                    .padding(bottom = DiditDimensions.spacingXXL)
                    .clip(panelShape)
                    .background(ThemeManager.surface2, panelShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // spacedBy puts a spacingXS gap only between rows, not before the first or after
                // the last.
                Column(
                    modifier = Modifier.padding(DiditDimensions.spacingMD),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each row reports its channel before dismissing, so the caller has the new
                    // choice before the sheet closes. Rows are marked selected by equality with
                    // selectedChannel; if it is not in the list, no row shows as selected. An
                    // empty list leaves only the padded panel.
                    channels.forEach { channel ->
                        ChannelRow(
                            channel = channel,
                            isSelected = channel == selectedChannel,
                            onClick = {
                                onSelect(channel)
                                onDismiss()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Single channel row inside the selector sheet: bundled channel icon tinted with
 * [PhoneChannel.iconColor] + channel name + radio indicator.
 *
 * The row is a full-width clickable tile with a subtle background tint when
 * selected.
 */
@Composable
private fun ChannelRow(
    channel: PhoneChannel,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val iconRes = channelIconRes(channel)
    // Parse the channel colour defensively — a malformed value falls back to
    // the secondary theme colour instead of crashing.
    val iconColor: Color = try {
        // parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names; any other string
        // throws IllegalArgumentException, which lands in the fallback below.
        Color(android.graphics.Color.parseColor(channel.iconColor))
    } catch (e: Exception) {
        ThemeManager.secondary
    }

    val rowShape = RoundedCornerShape(ThemeManager.radiusButton)

    // Clip comes before clickable, so the ripple stays inside the rounded shape. Padding comes
    // after clickable, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(
                color = if (isSelected) {
                    // A 6 % tint of the same colour used for the row text gives a faint highlight
                    // on any theme.
                    ThemeManager.pillText.copy(alpha = 0.06f)
                } else {
                    androidx.compose.ui.graphics.Color.Transparent
                },
                shape = rowShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channel icon — 28 dp, tinted with the channel's iconColor.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = channel.displayName,
            modifier = Modifier.size(28.dp),
            tint = iconColor,
        )

        Spacer(Modifier.width(DiditDimensions.spacingMD))

        // Weight 1f takes the remaining width, which pushes the radio indicator to the row's end.
        Text(
            text = channel.displayName,
            modifier = Modifier.weight(1f),
            style = DiditTypography.body,
            color = ThemeManager.pillText,
        )

        SelectionRadioIndicator(isSelected = isSelected)
    }
}

/** Maps each [PhoneChannel] to the bundled drawable used in the selector list. */
internal fun channelIconRes(channel: PhoneChannel): Int = when (channel) {
    // The when has no else branch, so adding a PhoneChannel value won't compile until it is mapped
    // to a drawable here.
    PhoneChannel.SMS -> R.drawable.ic_messages
    PhoneChannel.WHATSAPP -> R.drawable.ic_whatsapp
    PhoneChannel.TELEGRAM -> R.drawable.ic_telegram
    PhoneChannel.VIBER -> R.drawable.ic_viber
}

/** Simple "selection" radio — 22 dp outer ring in [button-1] accent
 * (with 40 % opacity when unselected), a [surface2] fill when unselected or an
 * accent fill when selected, and an inner 12 dp [button-text-1] dot when active.
 */
@Composable
internal fun SelectionRadioIndicator(isSelected: Boolean) {
    val outerSize = 22.dp
    val innerSize = 12.dp
    // The inner fill is 22 − 2 × 2 = 18 dp, which leaves a 2 dp ring visible around it. When
    // selected, ring and fill share button1, so together they form one solid 22 dp disc.
    val borderWidth = 2.dp
    Box(
        modifier = Modifier.size(outerSize),
        contentAlignment = Alignment.Center,
    ) {
        // Outer ring — always drawn. Fully saturated when active,
        // 40 % tinted when inactive.
        Box(
            modifier = Modifier
                .size(outerSize)
                .background(
                    color = if (isSelected) ThemeManager.button1
                    else ThemeManager.button1.copy(alpha = 0.4f),
                    shape = CircleShape,
                ),
        )
        // Inner fill, 2 dp smaller on each side than the ring: accent colour when
        // active, surface2 when inactive so only the faint ring shows.
        Box(
            modifier = Modifier
                .size(outerSize - borderWidth * 2)
                .background(
                    color = if (isSelected) ThemeManager.button1
                    else ThemeManager.surface2,
                    shape = CircleShape,
                ),
        )
        // Drawn last, so Box stacking puts it on top. The 12 dp dot leaves (22 − 12) / 2 = 5 dp of
        // accent on each side.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(innerSize)
                    .background(
                        color = ThemeManager.buttonText1,
                        shape = CircleShape,
                    ),
            )
        }
    }
}
