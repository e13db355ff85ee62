/*
 * No-argument callback that starts adding a UBO: it hands openAddEditor the three state holders it
 * was built with and the UBO section.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.PartySection

// UBO action that opens an empty party editor.
internal class AddUboEditor(
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { openAddEditor(editingIndex, editorSection, showEditor, PartySection.UBO) }
}
