/*
 * Draws a one-row header for step flows: an optional back arrow, a middle slot, and an optional
 * close icon. Each icon shows only when its callback is given, and the middle slot shows the step
 * progress unless the global ThemeManager.hideProgressBar flag hides it. A missing icon becomes a
 * 20dp spacer, so the middle slot keeps the same position and width.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Header dédié aux flow steps : bouton retour, barre de progression et
 * bouton fermer.
 */
@Composable
fun FeatureStepsHeader(
    currentStep: Int,
    totalSteps: Int,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Early-return si progress bar hidden ET pas de back ET pas de close :
    // le header n'a rien à afficher, ne pas réserver d'espace vertical.
    if (ThemeManager.hideProgressBar && onBack == null && onClose == null) return

    // Height is applied before padding, so the top padding shrinks the content inside the fixed
    // 36dp instead of adding to it; spacedBy puts spacingXL between the three slots.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = DiditDimensions.spacingXL)
            .padding(top = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Back",
                modifier = Modifier
                    .size(20.dp)
                    .clickable(onClick = onBack),
                tint = ThemeManager.primary,
            )
        } else {
            // Matches the 20dp back icon so the middle slot does not shift when back is absent.
            Spacer(Modifier.width(20.dp))
        }

        if (ThemeManager.hideProgressBar) {
            // The weighted spacer still pushes the close icon to the right edge, for example when
            // only onClose is given.
            Spacer(Modifier.weight(1f))
        } else {
            // Weight 1f gives the bar all width left after the two 20dp side slots and the two
            // spacingXL gaps.
            HorizontalProgressBar(currentStep, totalSteps, Modifier.weight(1f))
        }

        if (onClose != null) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                modifier = Modifier
                    .size(20.dp)
                    .clickable(onClick = onClose),
                tint = ThemeManager.primary,
            )
        } else {
            // Mirrors the left placeholder so both side slots always take 20dp.
            Spacer(Modifier.width(20.dp))
        }
    }
}
