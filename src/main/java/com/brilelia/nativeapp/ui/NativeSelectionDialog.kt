/*
 * Shows a modal picker in which the user chooses one value from a list of key and label pairs. The
 * label is what is shown and searched, and the key is what is passed back to the caller. A search
 * field appears only for lists of more than seven options and filters rows by label. The list
 * opens scrolled to the current selection and jumps to the top while the user types. Tapping a row
 * reports its key through onSelect and then calls onDismiss, so every pick also closes the dialog.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.panel

/**
 * Each option's first value is its key, compared against selected and passed to onSelect,
 * optionIcon and optionTag. The second value is the visible label.
 */
@Composable
fun NativeSelectionDialog(
    title: String,
    selected: String,
    options: List<Pair<String, String>>,
    onDismiss: () -> Unit,
    optionIcon: (@Composable (String) -> Unit)? = null,
    optionTag: ((String) -> String)? = null,
    onSelect: (String) -> Unit
) {
    // Held with remember, so the query survives recomposition but starts empty again each time the
    // dialog enters composition.
    var query by remember { mutableStateOf("") }
    // Matches the trimmed query against labels only, never keys. For example, the query " ro "
    // keeps "Rome" and "Europe". A query of only spaces is blank, so every option is kept.
    val filtered = remember(query, options) {
        options.filter { query.isBlank() || it.second.contains(query.trim(), ignoreCase = true) }
    }
    // The index is looked up in the unfiltered options. A selected key that is not found gives -1,
    // which is raised to 0 so the list starts at the top. This initial position applies only when
    // the state is first created.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    )
    // Runs on every query change. An empty query is skipped, so the scroll to the selection on
    // first show is not undone. Clearing the search also leaves the list where it was.
    LaunchedEffect(query) { if (query.isNotEmpty()) listState.scrollToItem(0) }
    // Caps the dialog at 76% of the screen height. For example, an 800 dp screen gives a 608 dp
    // limit.
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.76f
    // Turning off the platform default width lets the outer padding and the 440 dp width cap below
    // decide the dialog's width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            Modifier.fillMaxWidth().padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth().heightIn(max = maxHeight).testTag("selection-dialog"),
                shape = RoundedCornerShape(16.dp),
                color = panel,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onDismiss) { Icon(Icons.Outlined.Close, contentDescription = "Close $title", tint = muted) }
                    }
                    // With seven or fewer options the field is never shown, so the query stays
                    // empty and filtered always equals options.
                    if (options.size > 7) {
                        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            // For example, a title of "Select Country" gives the label "Search
                            // country". A title without that prefix is only lowercased.
                            ProductSearchField(
                                query = query,
                                onQueryChange = { query = it },
                                label = "Search ${title.removePrefix("Select ").lowercase()}",
                                modifier = Modifier.testTag("selection-search")
                            )
                        }
                    }
                    HorizontalDivider(color = hairline.copy(alpha = 0.5f))
                    // The message is drawn above the LazyColumn, which stays in the layout but has
                    // no rows.
                    if (filtered.isEmpty()) {
                        Text("No matches found", Modifier.padding(24.dp), color = muted)
                    }
                    // A weight without fill lets the list shrink to fit short content. For long
                    // content it takes only the height left under the cap and scrolls, so the
                    // header and search field stay visible.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false).testTag("selection-options"),
                        state = listState,
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // Rows are keyed by option key, and Compose requires these keys to be
                        // unique within the list. The same key on two options would fail at
                        // runtime.
                        items(filtered, key = { it.first }) { option ->
                            val isSelected = option.first == selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp)
                                    .background(
                                        if (isSelected) gold.copy(alpha = 0.09f) else Color.Transparent,
                                        RoundedCornerShape(10.dp)
                                    )
                                    .then(optionTag?.let { Modifier.testTag(it(option.first)) } ?: Modifier)
                                    .selectable(
                                        selected = isSelected,
                                        onClick = {
                                            onSelect(option.first)
                                            onDismiss()
                                        },
                                        role = Role.RadioButton
                                    )
                                    .heightIn(min = 56.dp)
                                    .padding(horizontal = 12.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // The icon slot gets the option's key, not its label.
                                optionIcon?.invoke(option.first)
                                Text(
                                    text = option.second,
                                    modifier = Modifier.weight(1f),
                                    color = if (isSelected) gold else ink,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // The check has no content description because the selectable
                                // modifier already reports whether the row is selected.
                                if (isSelected) {
                                    Icon(
                                        Icons.Outlined.Check,
                                        contentDescription = null,
                                        tint = gold,
                                        modifier = Modifier.size(20.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
