/*
 * Composes the app name with a BigDecimal formatted by money() inside the app theme and looks for
 * the combined text. This checks theme setup, string resources and money formatting together:
 * 1234.5 must render as 1,234.50, with grouped thousands and two decimals.
 */
package com.brilelia.nativeapp.ui.design

import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.R
import java.math.BigDecimal
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The host runs Compose under Robolectric with the app's theme and resources. */
@RunWith(AndroidJUnit4::class)
class GabbarThemeTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun themeShowsAppTextAndFormattedMoney() {
        compose.setContent {
            GabbarTheme {
                Text(stringResource(R.string.app_name) + " " + BigDecimal("1234.5").money())
            }
        }
        compose.onNodeWithText("Brilelia 1,234.50").assertExists()
    }
}
