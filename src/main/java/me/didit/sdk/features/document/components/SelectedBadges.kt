/*
 * Renders read-only selection pills for a country, an identity document type or a proof-of-address
 * document type. Each public composable resolves a caption, a title string and a 24dp icon, then
 * passes them to the private SelectedInfoBadge. That badge stacks the uppercased caption over a
 * rounded, themed row holding the icon and title. Colours, spacing and corner radius come from
 * ThemeManager and DiditDimensions.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Read-only pill showing the country (flag + name).
 */
@Composable
fun SelectedCountryBadge(
    country: Country,
    modifier: Modifier = Modifier,
) {
    // The title is the country's name used as is, not a string resource. The flag is fetched by
    // country code through RemoteFlagView.
    SelectedInfoBadge(
        label = stringResource(R.string.document_country_label),
        title = country.name,
        icon = {
            RemoteFlagView(
                countryCode = country.code,
                modifier = Modifier.size(24.dp),
            )
        },
        modifier = modifier,
    )
}

/**
 * Read-only pill showing the document type (icon + label).
 */
@Composable
fun SelectedDocumentBadge(
    documentType: DocumentType,
    @Suppress("UNUSED_PARAMETER") countryCode: String? = null,
    modifier: Modifier = Modifier,
) {
    // The title and icon come from DocumentType's getStringResId and getIconResId. The icon is
    // tinted with pillText so it matches the title colour.
    SelectedInfoBadge(
        label = stringResource(R.string.document_type_label),
        title = stringResource(documentType.getStringResId()),
        icon = {
            Icon(
                painter = painterResource(documentType.getIconResId()),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.pillText,
            )
        },
        modifier = modifier,
    )
}

/**
 * Read-only pill showing the POA document type (icon + label).
 */
@Composable
fun SelectedPoaDocumentBadge(
    documentType: POADocumentType,
    modifier: Modifier = Modifier,
) {
    // POADocumentType exposes its resources as the properties displayNameResId and iconResId. It
    // shares the same caption resource as the identity document badge.
    SelectedInfoBadge(
        label = stringResource(R.string.document_type_label),
        title = stringResource(documentType.displayNameResId),
        icon = {
            Icon(
                painter = painterResource(documentType.iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.pillText,
            )
        },
        modifier = modifier,
    )
}

/**
 * Callers own the icon slot; all three pass a 24dp icon, and the row does not size it.
 */
@Composable
private fun SelectedInfoBadge(
    label: String,
    title: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caption and spacer keep their natural height, and the pill row below takes whatever
    // height remains through its weight.
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // String.uppercase() is locale-invariant, so the caption's casing does not change with the
        // device locale.
        Text(
            text = label.uppercase(),
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption,
        )
        Spacer(Modifier.height(DiditDimensions.spacingXS))
        // Modifier order matters here: clipping comes before background so the fill gets rounded
        // corners. Padding comes after background so the inset sits inside the coloured area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .padding(
                    horizontal = DiditDimensions.spacingLG,
                    vertical = DiditDimensions.spacingMD,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            icon()
            Spacer(Modifier.size(DiditDimensions.spacingMD))
            // The weight gives the title all the width left after the icon and spacer, so long
            // titles wrap inside the pill.
            Text(
                text = title,
                color = ThemeManager.pillText,
                style = DiditTypography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
