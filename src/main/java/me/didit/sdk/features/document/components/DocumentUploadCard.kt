/*
 * Renders the document step's upload slot in one of three states: an empty tappable input card, a
 * bitmap thumbnail preview, or a file-type icon preview. DocumentUploadCard chooses the state from
 * selectedImage and selectedFileType and always adds the allowed-types caption underneath. Tapping
 * the empty card calls onTap. The preview cards instead offer a remove button that calls onRemove.
 * While isUploading is true, the previews dim to 0.6 opacity and hide that button, so removal
 * cannot be triggered mid-upload. Colors, radii and spacing all come from ThemeManager and
 * DiditDimensions.
 */
package me.didit.sdk.features.document.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * DocumentUploadCard
 *
 * Shows a dashed input card for picking a document, or a preview of the picked
 * document, followed by a caption with the allowed file types.
 */
@Composable
fun DocumentUploadCard(
    titleText: String,
    subtitleText: String,
    allowedTypesText: String,
    selectedImage: Bitmap?,
    selectedFileType: FileTypeCategory?,
    isUploading: Boolean,
    onTap: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A preview appears when there is a bitmap, or when the category's shouldShowIcon is true. A
    // null category, or one with shouldShowIcon false, counts only if a bitmap is also present;
    // for example, category with shouldShowIcon false plus selectedImage null shows the input card
    // again.
    val hasPreview = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    Column(
        modifier = modifier
    ) {
        if (!hasPreview) {
            InputCard(
                titleText = titleText,
                subtitleText = subtitleText,
                onTap = onTap
            )
        } else {
            // The icon branch is tested first, so when a bitmap and an icon-showing category are
            // both set, the icon preview wins and the bitmap is not drawn. This when needs no else
            // branch, because hasPreview guarantees one of the two conditions holds.
            when {
                selectedFileType?.shouldShowIcon == true -> {
                    PreviewCardWithIcon(
                        titleText = titleText,
                        category = selectedFileType,
                        isUploading = isUploading,
                        onRemove = onRemove
                    )
                }
                selectedImage != null -> {
                    PreviewCard(
                        titleText = titleText,
                        bitmap = selectedImage,
                        isUploading = isUploading,
                        onRemove = onRemove
                    )
                }
            }
        }

        // The caption sits outside the if, so it is shown under the input card and under both
        // previews alike.
        Text(
            text = allowedTypesText,
            style = DiditTypography.smallCaption,
            color = ThemeManager.secondary,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingSM),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * The empty-state card, and the only card with a click target; the preview cards have no clickable
 * modifier.
 */
@Composable
private fun InputCard(
    titleText: String,
    subtitleText: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // Modifier order matters here. clip comes before clickable, so the ripple stays inside the
    // rounded shape. padding comes after clickable, so the padded margin is part of the tap area
    // as well.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = ThemeManager.radiusButton
            )
            .clip(shape)
            .clickable(onClick = onTap)
            .padding(DiditDimensions.spacingMD)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_document_upload),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ThemeManager.pillText
                )
            }

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            Column {
                Text(
                    text = titleText,
                    style = DiditTypography.body,
                    color = ThemeManager.primary
                )
                Text(
                    text = subtitleText,
                    style = DiditTypography.caption,
                    color = ThemeManager.pillText.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Preview for a picked image. It uses the same dashed frame as the input card, so swapping states
 * keeps the card's outline.
 */
@Composable
private fun PreviewCard(
    titleText: String,
    bitmap: Bitmap,
    isUploading: Boolean,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // A single alpha drives both the thumbnail and the two text colors, so all of them dim
    // together during upload: 0.6 while uploading and 1 otherwise.
    val opacity = if (isUploading) 0.6f else 1f

    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = ThemeManager.radiusButton
            )
            .clip(shape)
            .padding(DiditDimensions.spacingMD)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
                alpha = opacity
            )

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            // Weight 1 gives the text column all width left after the thumbnail and spacer,
            // pushing the remove button to the far end. Together with maxLines 1, this keeps a
            // long title from squeezing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = titleText,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = opacity),
                    maxLines = 1
                )
                Text(
                    text = stringResource(R.string.document_loaded),
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = opacity)
                )
            }

            // With the button gone during upload, the weighted column expands into its space, so
            // the row keeps its full width.
            if (!isUploading) {
                IconButton(onClick = onRemove) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = stringResource(R.string.common_remove),
                        modifier = Modifier.size(DiditDimensions.iconSmall),
                        tint = ThemeManager.secondary
                    )
                }
            }
        }
    }
}

/**
 * Same layout and upload behavior as PreviewCard. The difference is that it draws the category's
 * icon resource on a tinted tile instead of a bitmap thumbnail.
 */
@Composable
private fun PreviewCardWithIcon(
    titleText: String,
    category: FileTypeCategory,
    isUploading: Boolean,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    val opacity = if (isUploading) 0.6f else 1f

    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = ThemeManager.radiusButton
            )
            .clip(shape)
            .padding(DiditDimensions.spacingMD)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeManager.surface2.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified keeps the drawable's own colors. Because no alpha is passed
                // here, the icon stays at full strength while uploading and only the texts dim.
                Icon(
                    painter = painterResource(category.iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color.Unspecified
                )
            }

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = titleText,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = opacity),
                    maxLines = 1
                )
                Text(
                    text = stringResource(R.string.document_loaded),
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = opacity)
                )
            }

            // Same rule as in PreviewCard: the remove action exists only when no upload is
            // running.
            if (!isUploading) {
                IconButton(onClick = onRemove) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = stringResource(R.string.common_remove),
                        modifier = Modifier.size(DiditDimensions.iconSmall),
                        tint = ThemeManager.secondary
                    )
                }
            }
        }
    }
}
