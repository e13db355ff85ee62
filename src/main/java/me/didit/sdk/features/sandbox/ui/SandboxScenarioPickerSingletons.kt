/*
 * Supplies the content lambdas for two picker buttons; each resolves a string resource inside
 * composition and draws it with the SDK's typography and colors. Holding them as object fields
 * means every caller shares one lambda instance.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Stable composable singletons for the sandbox scenario picker's text buttons. */
internal object SandboxScenarioPickerSingletons {

    /**
     * Retry label: bold small caption in the error color.
     */
    val lambda1: (@Composable RowScope.() -> Unit) =
        {
            val text = stringResource(me.didit.sdk.R.string.sandbox_picker_retry)
            val style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Bold)
            Text(text = text, color = DiditColors.error, style = style)
        }

    /**
     * Same caption style without the bold weight, in the theme's secondary color.
     */
    val lambda2: (@Composable RowScope.() -> Unit) =
        {
            val text = stringResource(me.didit.sdk.R.string.sandbox_picker_start_without)
            val style = DiditTypography.smallCaption
            Text(text = text, color = ThemeManager.secondary, style = style)
        }
}
