/*
 * Compose building blocks for the ID-method selection screens, all styled from ThemeManager colors
 * and DiditDimensions spacing. IdMethodScreenScaffold stacks a step header, a weighted scrolling
 * body with an optional title and description, and a fixed footer, and it hosts caller content
 * through its trailing, body and footer slots. MethodGroupLabel and MethodRow build the list
 * inside the body, and MethodRow's leading slot takes a MethodGlyph or a WalletMark, both sized to
 * METHOD_GLYPH_SIZE by default. DiditIdMethodsInfoButton is the only component that holds state:
 * an open flag that shows its dialog.
 */
package me.didit.sdk.features.idmethods.ui
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import me.didit.sdk.ui.components.SdkAlertDialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.WalletBrands
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// Shared chrome and method-row components of the ID-methods screens.

val METHOD_GLYPH_SIZE = 24.dp

/**
 * Scaffold shared by the ID-methods / document-source screens:
 * optional title/description block over a vertically-scrolling body
 * (optionally centered), with a bottom footer (separator / extra controls / PoweredBy).
 */
@Composable
fun IdMethodScreenScaffold(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    title: String?,
    description: String?,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    centerBody: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    footer: @Composable () -> Unit = {},
    body: @Composable () -> Unit,
) {
    ScreenContainer {
        // The column's order matters: the header comes first, then the weighted body, then the
        // footer, so the footer stays pinned to the bottom edge whatever the body's height.
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header shows a 1-based step number.
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
            )
            // weight(1f) gives the body all the height left after the header and footer, so only
            // this part scrolls. The padding comes after verticalScroll, so it is inside the
            // scrolled content and moves with it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = if (centerBody) {
                    // Both modes keep the same spacingXL gap between children. centerBody only
                    // changes how the group is placed, here vertically and below horizontally.
                    Arrangement.spacedBy(DiditDimensions.spacingXL, Alignment.CenterVertically)
                } else {
                    Arrangement.spacedBy(DiditDimensions.spacingXL)
                },
                horizontalAlignment = if (centerBody) {
                    Alignment.CenterHorizontally
                } else {
                    Alignment.Start
                },
            ) {
                // The whole text block is skipped when both strings are null. spacedBy then adds
                // no empty gap before the body.
                if (title != null || description != null) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                        horizontalAlignment = if (centerBody) {
                            Alignment.CenterHorizontally
                        } else {
                            Alignment.Start
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // A null title drops the row, and with it any trailing control, even if a
                        // description is shown.
                        if (title != null) {
                            // A trailing control (e.g. an info button) sits at the end of the title line.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The title takes weight(1f) only when a trailing control exists,
                                // which pushes that control to the row's end. Without one, the row
                                // wraps the text, so the parent alignment can centre it.
                                Text(
                                    text = title,
                                    style = DiditTypography.title,
                                    color = ThemeManager.primary,
                                    textAlign = if (centerBody) TextAlign.Center else TextAlign.Start,
                                    modifier = if (trailing != null) Modifier.weight(1f) else Modifier,
                                )
                                trailing?.invoke()
                            }
                        }
                        // The description sits below the title with a spacingSM gap, set by the
                        // inner column.
                        if (description != null) {
                            Text(
                                text = description,
                                style = DiditTypography.body,
                                color = ThemeManager.secondary,
                                textAlign = if (centerBody) TextAlign.Center else TextAlign.Start,
                            )
                        }
                    }
                }
                // The body shares the scrolling column with the text block, so it is spaced
                // spacingXL below it and scrolls with it.
                body()
            }
            // This column is outside the scroll area, so the footer stays visible while the body
            // scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Order is fixed: separator, caller footer, then PoweredBy. With the default empty
                // footer, only the separator and PoweredBy appear.
                ButtonSeparator()
                footer()
                PoweredByView()
            }
        }
    }
}

/** Data-protection note — shield icon + caption-surface1 line. */
@Composable
fun IdMethodsInfoNote(text: String = stringResource(R.string.document_info_protection)) {
    // The default text is resolved from resources at composition, so the call site can omit it.
    // The row centres icon and caption as one group.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with no content description, because the caption carries the
        // meaning.
        Icon(
            painter = painterResource(R.drawable.security_safe),
            contentDescription = null,
            tint = ThemeManager.surface1,
            modifier = Modifier.size(DiditDimensions.iconSmall),
        )
        // The start padding is the only gap between icon and caption.
        Text(
            text = text,
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
            modifier = Modifier.padding(start = DiditDimensions.spacingSM),
        )
    }
}

/** Uppercase group label column, optionally preceded by a faint divider. */
@Composable
fun MethodGroupLabel(text: String, withRule: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        // The rule is a 1dp box filled with surface1 at 20% alpha, placed spacingSM above the
        // label.
        if (withRule) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(ThemeManager.surface1.copy(alpha = 0.2f)),
            )
        }
        // Kotlin's uppercase() does not depend on locale, so the label is transformed the same way
        // on every device.
        Text(
            text = text.uppercase(),
            style = DiditTypography.smallCaption.copy(
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp,
            ),
            color = ThemeManager.surface1,
        )
    }
}

/**
 * One ID-method row: glyph + label (+ optional status pill
 * or chevron) in a full-width rounded rect. [enabled] false renders a muted,
 * non-clickable border treatment.
 */
@Composable
fun MethodRow(
    title: String,
    modifier: Modifier = Modifier,
    statusLabel: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    leading: @Composable () -> Unit,
) {
    // One shape is reused for the clip, background and border, so the fill, ripple and outline
    // share the same corners.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // clip comes before clickable, so the press ripple stays inside the rounded corners.
    val row = Modifier
        .fillMaxWidth()
        .clip(shape)
        .then(
            if (enabled) {
                // Only the enabled branch adds clickable, so a disabled row never calls onClick
                // and shows no ripple.
                Modifier
                    .background(ThemeManager.surface2, shape)
                    .clickable(onClick = onClick)
            } else {
                // Disabled rows have no fill, only a 1dp surface1 outline at 30% alpha.
                Modifier.border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), shape)
            },
        )
    // The caller's modifier is applied outside the rounded rect, so outer padding or margins do
    // not sit on the fill. The inner padding is inside the background.
    Row(
        modifier = modifier.then(row).padding(
            horizontal = DiditDimensions.spacingLG,
            vertical = DiditDimensions.spacingMD,
        ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        leading()
        Spacer(Modifier.width(DiditDimensions.spacingMD))
        // weight(1f) lets the title take the free width, which keeps the pill or chevron at the
        // row's end edge. The title colour also drops to surface1 when disabled.
        Text(
            text = title,
            style = DiditTypography.body,
            color = if (enabled) ThemeManager.pillText else ThemeManager.surface1,
            modifier = Modifier.weight(1f),
        )
        // A status label replaces the chevron, whether or not the row is enabled. The border is
        // applied before the padding, so the pill outline surrounds the padded text.
        if (statusLabel != null) {
            Text(
                text = statusLabel.uppercase(),
                style = DiditTypography.smallCaption.copy(letterSpacing = 0.5.sp),
                color = ThemeManager.surface1,
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = ThemeManager.surface1.copy(alpha = 0.3f),
                        shape = RoundedCornerShape(DiditDimensions.radiusFull),
                    )
                    .padding(
                        horizontal = DiditDimensions.spacingSM,
                        vertical = DiditDimensions.spacingXS,
                    ),
            )
        } else {
            // The auto-mirrored arrow flips to point left in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = ThemeManager.surface1,
                modifier = Modifier.size(DiditDimensions.iconMedium),
            )
        }
    }
}

/** Line-icon glyph for a method row. */
@Composable
fun MethodGlyph(iconResId: Int, modifier: Modifier = Modifier) {
    // The glyph is tinted pillText, the same colour as an enabled row title, at METHOD_GLYPH_SIZE.
    Icon(
        painter = painterResource(iconResId),
        contentDescription = null,
        tint = ThemeManager.pillText,
        modifier = modifier.size(METHOD_GLYPH_SIZE),
    )
}

/** Brand mark for a wallet provider row — real logo, or initials fallback. */
@Composable
fun WalletMark(
    providerId: String,
    providerName: String,
    modifier: Modifier = Modifier,
    size: Dp = METHOD_GLYPH_SIZE,
) {
    // Only the brand's imageResId and initials are used below.
    val brand = WalletBrands.brand(providerId, providerName)
    val shape = RoundedCornerShape(DiditDimensions.radiusSmall)
    val imageResId = brand.imageResId
    // A logo drawable wins when present. Otherwise an initials badge of the same size and shape is
    // drawn, so rows line up either way.
    if (imageResId != null) {
        // ContentScale.Fit keeps the logo's aspect ratio inside the square, and clip rounds its
        // corners with radiusSmall.
        Image(
            painter = painterResource(imageResId),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = modifier.size(size).clip(shape),
        )
    } else {
        // The fallback is a surface1 square with the initials in the background colour, centred.
        Box(
            modifier = modifier
                .size(size)
                .background(ThemeManager.surface1, shape),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps longer initials on one line instead of wrapping inside the small
            // square.
            Text(
                text = brand.initials,
                style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                color = ThemeManager.background,
                maxLines = 1,
            )
        }
    }
}

/**
 * Info icon that explains the ID methods: a tap opens a dialog with [title] and [description].
 */
@Composable
fun DiditIdMethodsInfoButton(title: String, description: String) {
    // remember keeps the open flag across recompositions, but not across configuration changes,
    // because it is not rememberSaveable.
    var isOpen by remember { mutableStateOf(false) }
    // The icon's content description is the dialog title, so screen readers announce what the
    // button explains.
    IconButton(onClick = { isOpen = true }) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = title,
            tint = ThemeManager.secondary,
            modifier = Modifier.size(DiditDimensions.iconMedium),
        )
    }
    // The dialog is composed only while the flag is set. Both a dismiss request and the Close
    // button clear the flag, which removes the dialog.
    if (isOpen) {
        SdkAlertDialog(
            onDismissRequest = { isOpen = false },
            confirmButton = {
                TextButton(onClick = { isOpen = false }) {
                    // The Close label comes from the shared common_close string.
                    Text(text = stringResource(R.string.common_close), color = ThemeManager.button1, style = DiditTypography.body)
                }
            },
            title = { Text(text = title, style = DiditTypography.title, color = ThemeManager.primary) },
            text = { Text(text = description, style = DiditTypography.body, color = ThemeManager.secondary) },
        )
    }
}
