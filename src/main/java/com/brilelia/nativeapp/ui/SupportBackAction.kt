/*
 * Bundles the back callback and three screen states into one no-argument function that forwards
 * all four to connectedSupportScreenBack.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState

private class SupportBackAction(private val onBack: () -> Unit, private val createState: MutableState<Boolean>, private val showTicketState: MutableState<Boolean>, private val replyState: MutableState<String>) : () -> Unit {
    override fun invoke() { connectedSupportScreenBack(onBack, createState, showTicketState, replyState) }
}
