/*
 * Renders a step checklist with a vertical progress bar beside a column of feature rows. The bar's
 * height is sized to match the column, and its fill stops at the middle of the current row.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * A vertical progress bar next to the list of feature step rows.
 */
@Composable
fun FeatureStepsList(
    features: List<FeatureType>,
    currentIndex: Int,
    isBig: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Each feature gets an equal 1/size share of the bar. For 4 features and currentIndex 1,
    // progress is 0.25 + 0.125 = 0.375.
    val progress: Float = if (features.isEmpty()) 0f
    else (1f / features.size) * currentIndex + (1f / features.size) / 2f

    val rowSize = if (isBig) 24.dp else 20.dp
    val spacing = if (isBig) DiditDimensions.spacingXL else DiditDimensions.spacingLG
    // The bar height mirrors the column: 3 small rows give 60dp plus two spacingLG gaps plus 8dp.
    // An empty list gives zero.
    val barHeight = if (features.isEmpty()) 0.dp
    else rowSize * features.size + spacing * maxOf(features.size - 1, 0) + 8.dp

    Row(
        modifier = modifier
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        verticalAlignment = Alignment.Top
    ) {
        VerticalProgressBar(progress = progress, height = barHeight)
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows up to and including currentIndex are marked active.
            features.forEachIndexed { index, feature ->
                FeatureStepRow(
                    feature = feature,
                    isActive = index <= currentIndex,
                    isBig = isBig
                )
            }
        }
    }
}
