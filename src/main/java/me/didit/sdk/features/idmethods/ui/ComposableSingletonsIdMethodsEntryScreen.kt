/*
 * Stores two composable lambdas, one drawing the ID methods info note and the other an ID-card
 * glyph.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.R

object ComposableSingletonsIdMethodsEntryScreenKt {
    internal val lambda1: @Composable () -> Unit = @Composable { IdMethodsInfoNote() }

    internal val lambda2: @Composable () -> Unit = @Composable {
        MethodGlyph(R.drawable.ic_document_id_card)
    }
}
