/*
 * Holds fixed text and progress content for an identity verification screen as composable lambdas
 * stored in vals. Each lambda is built once and reused as the same instance whenever it is passed
 * to a slot. The receiver types decide where each one fits: LazyItemScope lambdas go into lazy
 * list items, RowScope lambdas into row-style content slots, and receiverless lambdas into plain
 * slots.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.muted

/**
 * Singleton composable lambda wrappers.
 */
internal object ComposableSingletons {
    
    /**
     * A nested object is initialized on first access, so these lambdas are created only when this
     * group is first read.
     */
    internal object ConnectedKycScreen {
        /**
         * Uses the muted color and the small body style, which sets this text apart from the
         * StatusNote items.
         */
        val idRequirementsText: @Composable LazyItemScope.() -> Unit = {
            Text(
                "Complete a photo ID and face check. Additional address or identity documents may be requested.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        
        /**
         * Unlike the other notes, this passes true as StatusNote's second argument; the others
         * call it with one argument.
         */
        val unavailableNote: @Composable LazyItemScope.() -> Unit = {
            StatusNote("Identity verification is temporarily unavailable. Please contact support.", true)
        }
        
        val manualReviewNote: @Composable LazyItemScope.() -> Unit = {
            StatusNote("Your verification needs manual review. Please wait for a decision or contact support.")
        }
        
        val additionalChecksNote: @Composable LazyItemScope.() -> Unit = {
            StatusNote("Additional identity checks are needed. Have two different government photo IDs ready; " +
                    "a chip scan may be requested.")
        }
        
        /**
         * No progress value is given, so the indicator shows its indeterminate form across the
         * full width of the item.
         */
        val loadingProgress: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        
        /**
         * Has no receiver, so it fits slots typed as plain composable lambdas, unlike the RowScope
         * button texts.
         */
        val residentialAddressLabel: @Composable () -> Unit = {
            Text("Full current residential address")
        }
        
        val saveAddressButtonText: @Composable RowScope.() -> Unit = {
            Text("Save address and continue")
        }
        
        /**
         * The 1 MB limit appears only in this label; nothing here enforces it.
         */
        val chooseFileText: @Composable RowScope.() -> Unit = {
            Text("Choose file · up to 1 MB")
        }
        
        val captureSelfieText: @Composable RowScope.() -> Unit = {
            Text("Capture test selfie")
        }
        
        val providerScenarioTitle: @Composable LazyItemScope.() -> Unit = {
            Text("Provider scenario", style = MaterialTheme.typography.titleMedium)
        }
        
        val useTestDocumentsNote: @Composable LazyItemScope.() -> Unit = {
            StatusNote("Use test documents only. Files are saved privately on the local server. " +
                    "Provider identity, liveness and review outcomes are simulated.")
        }
        
        val applyProviderResultQuestion: @Composable () -> Unit = {
            Text("Apply local provider result?")
        }
        
        val applySimulationText: @Composable RowScope.() -> Unit = {
            Text("Apply simulation")
        }
        
        val cancelText: @Composable RowScope.() -> Unit = {
            Text("Cancel")
        }
        
        val signInButtonText: @Composable RowScope.() -> Unit = {
            Text("Sign in")
        }
    }
}
