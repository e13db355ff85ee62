/*
 * Supplies fixed composable lambdas that screens drop into slots, covering appearance settings, an
 * about section, a glass and status preview, and a review sheet. Each value renders static text or
 * a design component. The one exception is the glass item, which reads the current glass tier from
 * a composition local. The receiver type decides where each lambda can go: LazyItemScope lambdas
 * fit lazy list item blocks, RowScope lambdas fit Row-scoped content such as button bodies, and
 * plain lambdas fit unscoped slots like titles and labels.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.GabbarGlassSurface
import com.brilelia.nativeapp.ui.design.LocalGlass
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

internal val appearanceTitle: @Composable LazyItemScope.() -> Unit = { Text("Appearance", style = MaterialTheme.typography.titleMedium) }

/**
 * Pairs the theme name with a muted note inside one SolidCard, so both read as a single settings
 * entry.
 */
internal val solidCardItem: @Composable LazyItemScope.() -> Unit = {
    SolidCard {
        Text("Dark · Gabbar gold", style = MaterialTheme.typography.titleSmall)
        Text(
            "Accessibility and system animation preferences are respected.",
            style = MaterialTheme.typography.bodySmall,
            color = muted,
        )
    }
}

internal val developmentPreviewTitle: @Composable LazyItemScope.() ->Unit = { Text("Development preview", style = MaterialTheme.typography.titleMedium) }

internal val aboutTitle: @Composable LazyItemScope.() -> Unit = { Text("About", style = MaterialTheme.typography.titleMedium) }

/**
 * The muted color keeps this fixed build label secondary to the About heading above it.
 */
internal val versionLabel: @Composable LazyItemScope.() -> Unit = { Text("Gabbar 0.7.30-beta.3", color = muted, style = MaterialTheme.typography.bodyMedium) }

/**
 * Reserves exactly the navigation bar inset height so the last list item can scroll clear of the
 * system bar; the height is zero where no such inset exists.
 */
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)) }

internal val glassIntensityTitle: @Composable LazyItemScope.() -> Unit = { Text("Glass intensity", style = MaterialTheme.typography.titleMedium) }

internal val backgroundTitle: @Composable LazyItemScope.() -> Unit = { Text("Background", style = MaterialTheme.typography.titleMedium) }

/**
 * The RowScope receiver lets this be passed directly as a Material3 button's content lambda.
 */
internal val restoreDefaultsLabel: @Composable RowScope.() -> Unit = {
    Text("Restore appearance defaults")
}

/**
 * Same navigation bar inset spacer as bottomSpacer.
 */
internal val bottomSpacerAfterRestore: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)) }

internal val balancedGlassItem: @Composable LazyItemScope.() -> Unit = {
    GabbarGlassSurface(Modifier.fillMaxWidth()) {
        // The 20dp padding keeps the text off the glass edge, and spacedBy adds 12dp between each
        // pair of lines.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Balanced liquid glass", style = MaterialTheme.typography.titleLarge)
            Text("Tint, light and shape on a bounded material. Foreground text stays sharp.", color = muted)
            // Shows the glass tier currently provided by the design environment
            Text("${LocalGlass.current.tier} rendering", color = gold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

internal val amountLabel: @Composable () -> Unit = { Text("Amount") }

internal val buyPreviewLabel: @Composable RowScope.() -> Unit = { Text("Buy preview") }

internal val reviewLabel: @Composable RowScope.() -> Unit = { Text("Review") }

internal val informationalNote: @Composable LazyItemScope.() -> Unit = { StatusNote("Informational message · unchanged financial meaning") }

/**
 * Passes true as StatusNote's second argument, which the informational note above omits.
 */
internal val connectionUnavailableNote: @Composable LazyItemScope.() -> Unit = { StatusNote("Connection unavailable · retry without replacing data", true) }

internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Empty state", "Explain what happened and provide the next action.")
}

/**
 * Same navigation bar inset spacer as bottomSpacer.
 */
internal val bottomSpacerAfterEmpty: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)) }

/**
 * Plain lambdas like this one and sheetBodyText carry no scope receiver, so they fit any
 * composable slot.
 */
internal val reviewSheetTitle: @Composable () -> Unit = { Text("Review sheet") }

internal val sheetBodyText: @Composable () -> Unit = { Text("A solid, readable body holds important details.") }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }
