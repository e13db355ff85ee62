/*
 * Holds nine fixed composable blocks for the recurring-plans screen: one progress row, two empty
 * states for lazy list items and six short RowScope text labels. Each lives in a private field and
 * is exposed through a matching getter whose JVM name carries an "$app" suffix, so repeated calls
 * return the identical lambda rather than a new one.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState

/**
 * INTERNAL — lambda wrappers for [ConnectedRecurringScreen].
 */
internal object ComposableSingletonsConnectedRecurringScreen {
    // Loading row shown while recurring plans are fetched.
    private val `lambda$1766187953`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * This label and the next are separate instances, so a caller chooses between them by which
     * getter it calls; neither reads any plan data.
     */
    private val `lambda$_1445654869`: @Composable RowScope.() -> Unit = {
        Text(
            text = "I reviewed plans",
        )
    }

    private val `lambda$_485118374`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Review new plan",
        )
    }

    private val `lambda$1233846536`: @Composable RowScope.() -> Unit = {
        Text(text = "Create a plan")
    }

    /**
     * Empty-state item whose fixed text invites the user to create a purchase schedule.
     */
    private val `lambda$_1021332681`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("Build a regular investing habit", "Create a schedule to buy supported assets automatically.")
    }

    private val `lambda$599782064`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel plan")
    }

    /**
     * Second empty state, for a purchase history list; its text covers both completed and failed
     * scheduled purchases.
     */
    private val `lambda$_101516201`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No purchases yet", "Completed and failed scheduled purchases will appear here.")
    }

    private val `lambda$1448598`: @Composable RowScope.() -> Unit = {
        Text(text = "Confirm")
    }

    private val `lambda$2015293976`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back",
        )
    }

    /**
     * Each getter returns its stored field directly, so no lambda is allocated per call and
     * callers get the same object across recompositions.
     */
    @JvmName(name = "getLambda\$1766187953\$app")
    public fun `getLambda$1766187953`(): @Composable LazyItemScope.() -> Unit = `lambda$1766187953`

    @JvmName(name = "getLambda\$_1445654869\$app")
    public fun `getLambda$_1445654869`(): @Composable RowScope.() -> Unit = `lambda$_1445654869`

    @JvmName(name = "getLambda\$_485118374\$app")
    public fun `getLambda$_485118374`(): @Composable RowScope.() -> Unit = `lambda$_485118374`

    @JvmName(name = "getLambda\$1233846536\$app")
    public fun `getLambda$1233846536`(): @Composable RowScope.() -> Unit = `lambda$1233846536`

    @JvmName(name = "getLambda\$_1021332681\$app")
    public fun `getLambda$_1021332681`(): @Composable LazyItemScope.() -> Unit = `lambda$_1021332681`

    @JvmName(name = "getLambda\$599782064\$app")
    public fun `getLambda$599782064`(): @Composable RowScope.() -> Unit = `lambda$599782064`

    @JvmName(name = "getLambda\$_101516201\$app")
    public fun `getLambda$_101516201`(): @Composable LazyItemScope.() -> Unit = `lambda$_101516201`

    @JvmName(name = "getLambda\$1448598\$app")
    public fun `getLambda$1448598`(): @Composable RowScope.() -> Unit = `lambda$1448598`

    /**
     * Like the other getters, this one keeps the "$app" JVM name, while Kotlin callers use the
     * backticked name.
     */
    @JvmName(name = "getLambda\$2015293976\$app")
    public fun `getLambda$2015293976`(): @Composable RowScope.() -> Unit = `lambda$2015293976`
}
