/*
 * Shows one region code as its localized country name inside a row; Locale.Builder.setRegion
 * throws IllformedLocaleException for a malformed code.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.util.Locale

internal class NativeIdentityCountryLabel(private val iso: String) {
    @Composable fun RowScope.Content() {
        Text(Locale.Builder().setRegion(iso).build().displayCountry)
    }
}
