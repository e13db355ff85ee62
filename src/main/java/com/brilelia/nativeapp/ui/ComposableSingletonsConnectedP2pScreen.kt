/*
 * Holds fixed pieces of the P2P trading UI as composable lambdas stored in vals, so each one is
 * built once when the object initializes and the same instance is returned on every read. The
 * receiver type decides where a piece fits. RowScope lambdas render text inside a row-scoped slot
 * such as button content, LazyItemScope lambdas render a single item of a lazy list, and
 * receiverless lambdas fit any plain composable slot. None of them reads parameters or state, so
 * what they draw never changes between calls, and every string is a hard-coded literal rather than
 * a resource.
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

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.muted

/** Composable lambdas of the connected P2P screen that capture nothing, each created once and shared. */
internal object ComposableSingletonsConnectedP2pScreen {
  /**
   * Draws an indeterminate progress bar at full width as a lazy list item. lambda13 and lambda35
   * draw the same bar but are separate instances, so each can be changed on its own.
   */
  internal val lambda1 : @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
  internal val lambda2 : @Composable RowScope.() -> Unit = {
    Text("I reviewed advertisement status") }
  internal val lambda3 : @Composable LazyItemScope.() -> Unit = {
    Text(text = "No advertisements", color = muted) }
  internal val lambda4 : @Composable RowScope.() -> Unit = {
    Text("Remove advertisement") }
  internal val lambda5 : @Composable RowScope.() -> Unit = {
    Text("Load more advertisements") }
  /**
   * lambda6 through lambda9 repeat the Confirm and Back labels as separate instances, so editing
   * one pair leaves the other unchanged.
   */
  internal val lambda6 : @Composable RowScope.() -> Unit = {
    Text("Confirm") }
  internal val lambda7 : @Composable RowScope.() -> Unit = {
    Text("Back") }
  internal val lambda8 : @Composable RowScope.() -> Unit = {
    Text("Confirm") }
  internal val lambda9 : @Composable RowScope.() -> Unit = {
    Text("Back") }
  /**
   * Has no receiver, so it fits any slot typed as a plain composable, unlike the RowScope labels
   * around it.
   */
  internal val lambda10 : @Composable () -> Unit = {
    Text("Remove advertisement?") }
  internal val lambda11 : @Composable RowScope.() -> Unit = {
    Text("Confirm removal") }
  internal val lambda12 : @Composable RowScope.() -> Unit = {
    Text("Back") }
  internal val lambda13 : @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
  internal val lambda14 : @Composable RowScope.() -> Unit = {
    Text("I reviewed my orders") }
  internal val lambda15 : @Composable RowScope.() -> Unit = {
    Text("Find offers") }
  internal val lambda16 : @Composable RowScope.() -> Unit = {
    Text("View merchant profile") }
  internal val lambda17 : @Composable LazyItemScope.() -> Unit = {
    StatusNote("Add and verify your own receiving method before selling.") }
  internal val lambda18 : @Composable RowScope.() -> Unit = {
    Text("Review P2P order") }
  internal val lambda19 : @Composable LazyItemScope.() -> Unit = {
    EmptyState(title = "No P2P orders", text = "Your active and completed trades will appear here.") }
  internal val lambda20 : @Composable RowScope.() -> Unit = {
    Text("View counterparty profile") }
  /**
   * Is receiverless like lambda10 and lambda27, so it can fill a plain composable slot rather than
   * a button row or list item.
   */
  internal val lambda21 : @Composable () -> Unit = {
    Text("Trade feedback (optional)") }
  internal val lambda22 : @Composable RowScope.() -> Unit = {
    Text("Review feedback") }
  internal val lambda23 : @Composable RowScope.() -> Unit = {
    Text("Refresh this order") }
  internal val lambda24 : @Composable RowScope.() -> Unit = {
    Text("Review payment notification") }
  internal val lambda25 : @Composable RowScope.() -> Unit = {
    Text("Review crypto release") }
  /**
   * Passes the whole settlement message to StatusNote as a single literal, so changing the wording
   * means editing this string directly.
   */
  internal val lambda26 : @Composable LazyItemScope.() -> Unit = {
    StatusNote(text = "Payment or appeal is being reviewed. Platform-bank orders are released by the platform after settlement.") }
  internal val lambda27 : @Composable () -> Unit = {
    Text("Message or dispute details") }
  internal val lambda28 : @Composable RowScope.() -> Unit = {
    Text("Send chat message") }
  internal val lambda29 : @Composable RowScope.() -> Unit = {
    Text("Cancel order") }
  internal val lambda30 : @Composable RowScope.() -> Unit = {
    Text("Open appeal") }
  /**
   * Reads titleLarge from MaterialTheme at composition time, so the header follows whatever theme
   * encloses the list.
   */
  internal val lambda31 : @Composable LazyItemScope.() -> Unit = {
    Text(text = "Appeal history", style = MaterialTheme.typography.titleLarge) }
  internal val lambda32 : @Composable RowScope.() -> Unit = {
    Text("Cancel my appeal") }
  internal val lambda33 : @Composable RowScope.() -> Unit = {
    Text("Request appeal support") }
  /**
   * Styles the merchant profile header the same way as the appeal history header above, and both
   * reuse the enclosing theme's typography.
   */
  internal val lambda34 : @Composable LazyItemScope.() -> Unit = {
    Text(text = "Merchant profile", style = MaterialTheme.typography.titleLarge) }
  internal val lambda35 : @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
  internal val lambda36 : @Composable RowScope.() -> Unit = {
    Text("Close merchant profile") }
  internal val lambda37 : @Composable RowScope.() -> Unit = {
    Text("Confirm") }
  internal val lambda38 : @Composable RowScope.() -> Unit = {
    Text("Back") }
}
