/*
 * Keeps an app back stack of destinations as Compose observable state, so composables that read
 * stack or current recompose when it changes. Each operation builds a new list and assigns it
 * instead of mutating one, and that assignment is the state write. The companion Saver stores only
 * ids and rebuilds destinations through fromId on restore.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

class AppNavigator(initial: List<AppDestination> = emptyList()) {
    var stack by mutableStateOf(initial)
        private set

    val current: AppDestination? get() = stack.lastOrNull()

    fun open(destination: AppDestination) {
        // Compares only with the top entry, so the same destination can still be pushed again if
        // it sits lower in the stack.
        if (current != destination) stack = stack + destination
    }

    fun back() {
        // On an empty stack dropLast yields an empty list, so back does nothing there.
        stack = stack.dropLast(1)
    }

    fun clear() {
        stack = emptyList()
    }

    fun replace(destination: AppDestination) {
        // On an empty stack this acts as a push and yields a one-element list.
        stack = stack.dropLast(1) + destination
    }

    companion object {
        // Persists the back stack as destination ids.
        val Saver: Saver<AppNavigator, Any> = listSaver(
            save = { it.stack.map(AppDestination::id) },
            restore = { saved -> AppNavigator(saved.map { AppDestination.fromId(it) }) },
        )
    }
}
