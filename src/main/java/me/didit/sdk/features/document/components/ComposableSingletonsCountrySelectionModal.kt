/*
 * Holds three composable lambdas for the country selection modal, each built once and kept in this
 * object so callers reuse the same value: a close icon, an uppercased header for a list, and a
 * thin divider. None of them takes arguments. Each reads its color from ThemeManager.surface1 when
 * it composes.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/* Shared composable lambdas used by the country selection modal */
object ComposableSingletonsCountrySelectionModal {
    /**
     * Close icon drawn at 17 dp, labelled with the cancel string so accessibility services
     * announce it as cancel.
     */
    internal val `lambda-1`: @Composable () -> Unit = { Icon(
    Icons.Default.Close,
    contentDescription = stringResource(id = R.string.common_cancel),
    modifier = Modifier.`size`(17.0.dp),
    tint = ThemeManager.surface1
    ) }

    /**
     * Has a LazyItemScope receiver so it can be passed as item content of a lazy list; Locale.ROOT
     * keeps the uppercasing the same on every device locale, for example a Turkish locale.
     */
    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
      val tmp0_text = stringResource(id = R.string.country_current_location).uppercase(Locale.ROOT)
      val tmp1_modifier = Modifier
      val tmp2_padding = tmp1_modifier.`padding`(bottom = 4.0.dp)
      val tmp3_color = ThemeManager.surface1
      val tmp4_style = DiditTypography.smallCaption
      Text(
      tmp0_text,
      modifier = tmp2_padding,
      color = tmp3_color,
      style = tmp4_style
      )
    }

    /**
     * Full-width 1.5 dp line with 4 dp above and below, drawn in surface1 at 20% alpha.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.`fillMaxWidth`().`padding`(horizontal = 0.0.dp, vertical = 4.0.dp).height(1.5.dp).background(color = ThemeManager.surface1.copy(alpha = 0.2f))) }
}
