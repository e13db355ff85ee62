/*
 * Draws the fallback NFC step that NfcStepRegistry uses when no full NFC renderer can be loaded: a
 * centered, themed screen saying this build cannot read NFC passports. It implements
 * NfcStepRenderer, so the registry can swap it in without callers noticing. The optional close
 * button takes its label from lambda1. Colors come from ThemeManager each time the screen
 * composes.
 */
package me.didit.sdk.core.nfc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.ThemeManager

/**
 * A stateless singleton, so the registry can hand the same instance to every composition.
 */
internal object CoreOnlyNfcRenderer : NfcStepRenderer {

    @Composable
    override fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (SessionCurrentStep) -> Unit,
    ) {
        // Fills the screen with the theme background, adds 32dp of padding on every side and
        // centers the content both ways.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The explanation uses the title's color dimmed to 70% alpha and sits 16dp below the
            // title.
            Text(
                text = "This SDK build does not include NFC passport reading. Use the full Didit SDK artifact for workflows that require NFC.",
                modifier = Modifier.padding(top = 16.dp),
                color = ThemeManager.onBackground.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button appears only when a close handler is given; with null, the screen shows
            // the two messages and offers no action.
            if (onClose != null) {
                Button(
                    onClick = onClose,
                    modifier = Modifier.padding(top = 24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeManager.button1,
                        contentColor = ThemeManager.buttonText1,
                    ),
                    content = lambda1,
                )
            }
        }
    }
}
