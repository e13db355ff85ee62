package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import java.util.Locale
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.theme.DiditColors

/**
 * Shared remote flag icon loader for Didit UI components.
 *
 * Loads a circular flag image, either from the web flag assets (when [usesAssetCode] is set)
 * or from the standard country flag URL, showing a grey circle while loading or on error.
 */
@Composable
fun RemoteFlagView(
    countryCode: String,
    size: Dp = 24.dp,
    usesAssetCode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Locale.ROOT keeps the file name independent of the device locale, so "IT" always becomes
    // "it.png" and never a dotless-i name under a Turkish locale.
    val imageUrl = if (usesAssetCode) {
        "${ApiConfig.webUrl}/images/flags/${countryCode.lowercase(Locale.ROOT)}.png"
    } else {
        CountryUtils.getFlagUrl(countryCode)
    }

    // Crop fills the clipped circle, and the placeholders use the same size and clip, so the
    // layout doesn't shift between loading, error and the loaded image.
    SubcomposeAsyncImage(
        model = imageUrl,
        contentDescription = "Flag of $countryCode",
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        loading = { FlagPlaceholder(size = size) },
        error = { FlagPlaceholder(size = size) },
        contentScale = ContentScale.Crop,
    )
}

/**
 * A failed load looks the same as a pending one.
 */
@Composable
private fun FlagPlaceholder(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(DiditColors.gray200),
    )
}
