/*
 * Shows one content route as a searchable list, a single article, an inline-expanding FAQ or a
 * structured policy document, all built from JSON rows and a policy object held in the view
 * model's state. Four saveable strings drive the screen: section filter, policy slug, selected id
 * and search text. Picking a terms row sets the slug, which turns the effective mode into
 * "policy:<slug>" and triggers a load. Model data is used only while its mode equals the effective
 * mode, and policyArticle turns a policy document into lazy items.
 */
package com.brilelia.nativeapp.ui

import android.text.Html
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.services.ContentViewModel
import com.brilelia.nativeapp.feature.spot.rows
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

/**
 * Script and style elements are removed with their content before the HTML becomes plain text; the
 * backreference makes each match end at the same tag name, and [\s\S] lets it span lines. For
 * example, "<p>Hi</p><script>x()</script>" yields "Hi".
 */
fun readableArticle(value: String): String =
    Html.fromHtml(
        value.replace(Regex("<(script|style)\\b[^>]*>[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), ""),
        Html.FROM_HTML_MODE_COMPACT,
    ).toString().trim()

@Composable
fun ConnectedContentScreen(model: ContentViewModel, route: String, onBack: () -> Unit) {
    val kind = route
    val state = model.state.collectAsStateWithLifecycle()
    // Keying on kind resets all four values to blank when the route changes, while they still
    // survive configuration changes within one route.
    var sectionFilter by rememberSaveable(kind) { mutableStateOf("") }
    var policySlug by rememberSaveable(kind) { mutableStateOf("") }
    var selectedId by rememberSaveable(kind) { mutableStateOf("") }
    var search by rememberSaveable(kind) { mutableStateOf("") }
    // The handler is enabled only when something is open, and it closes the selected item before
    // the policy document, the same order as the heading's back action.
    BackHandler(enabled = selectedId.isNotBlank() || policySlug.isNotBlank()) {
        if (selectedId.isNotBlank()) selectedId = "" else policySlug = ""
    }
    // An opened policy document is loaded under its own mode.
    val effectiveKind = if (policySlug.isBlank()) kind else "policy:$policySlug"
    // The effect runs again when busy flips, so if a load for another mode is in progress, the
    // wanted mode is requested as soon as that load finishes instead of being skipped.
    LaunchedEffect(effectiveKind, state.value.busy) {
        if (state.value.mode != effectiveKind && !state.value.busy) model.load(effectiveKind)
    }
    // Rows left over from a different mode are hidden rather than shown under the wrong heading.
    val rows = if (state.value.mode == effectiveKind) state.value.rows else emptyList()
    // An id that matches no current row gives null, so the list view is shown instead of an empty
    // article.
    val selected = selectedId.takeIf { it.isNotBlank() }?.let { id -> rows.firstOrNull { it.optString("id") == id } }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Any kind not listed, such as "terms", gets the policies heading; back steps out of the
        // selection, then the policy, and only then leaves the screen.
        detailHeading(
            when (kind) {
                "research" -> "Research & articles"
                "faq" -> "Frequently asked questions"
                "fees" -> "Fees and charges"
                "announcements" -> "Announcements"
                else -> "Terms & policies"
            },
            onBack = { if (selectedId.isNotBlank()) selectedId = "" else if (policySlug.isNotBlank()) policySlug = "" else onBack() },
        )
        item { JourneyActions({ model.load(effectiveKind) }, state.value.busy) }
        // The placeholder also shows while the mode still differs, covering the moment before the
        // effect starts a load.
        if (state.value.busy || state.value.mode != effectiveKind) item { LoadingRows() }
        if (state.value.mode == effectiveKind) state.value.error?.let { item { StatusNote(it, error = true) } }
        val doc = state.value.policy
        // A loaded policy document takes precedence over the article and list views.
        if (state.value.mode == effectiveKind && doc != null) {
            if (kind == "fees") {
                item {
                    val sections = doc.optJSONArray("sections")?.rows().orEmpty()
                    // The options start with "" for all fees, followed by each section's number as
                    // its key. Choosing "2" filters to section n = 2 through toIntOrNull, while ""
                    // becomes null and shows every section.
                    NativeChoice("Product", sectionFilter, listOf("" to "All fees") + sections.map { it.optInt("n").toString() to it.optString("title") }) { sectionFilter = it }
                }
            }
            policyArticle(doc, sectionFilter.toIntOrNull())
        } else if (selected != null && kind != "faq") {
            item { Text(articleTitle(selected, kind), style = MaterialTheme.typography.headlineSmall) }
            item { SelectionContainer { Text(readableArticle(articleBody(selected, kind))) } }
        } else {
            // Terms rows have no search field.
            if (kind != "terms") item { ProductSearchField(search, { search = it }, "Search ${if (kind == "faq") "questions" else "articles"}", Modifier.testTag("content-search")) }
            // Matching is case-insensitive against the title and the raw body, HTML markup
            // included; a blank search keeps every row.
            val filtered = rows.filter { row -> search.isBlank() || articleTitle(row, kind).contains(search, ignoreCase = true) || articleBody(row, kind).contains(search, ignoreCase = true) }
            // The empty note appears only after a finished, error-free load for this mode.
            if (state.value.mode == effectiveKind && !state.value.busy && state.value.error == null && filtered.isEmpty()) {
                item { SubtleMetric("Connected result", "No matching items") }
            }
            for (row in filtered) item {
                Column {
                    val title = if (kind == "terms") row.optString("title") else articleTitle(row, kind)
                    if (kind == "faq") {
                        val selectedFaq = selectedId == row.optString("id")
                        // Tapping the expanded question collapses it, and tapping another question
                        // moves the expansion to that row, since only one id is held.
                        DisclosureRow(title, expanded = selectedFaq, onClick = { selectedId = if (selectedId == row.optString("id")) "" else row.getString("id") })
                        if (selectedId == row.optString("id")) {
                            SelectionContainer {
                                Text(
                                    readableArticle(articleBody(row, kind)),
                                    Modifier.padding(bottom = 16.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    } else {
                        // The preview is the first 100 characters of the plain text; terms rows
                        // show no preview.
                        val body = if (kind == "terms") null else readableArticle(articleBody(row, kind)).take(100)
                        NavigationRow(
                            title,
                            {
                                if (kind == "terms") {
                                    // Terms rows open by slug, which changes the effective mode
                                    // and loads the policy document, instead of selecting a row.
                                    policySlug = row.getString("slug")
                                } else {
                                    selectedId = row.getString("id")
                                }
                            },
                            body,
                        )
                    }
                    HorizontalDivider(color = hairline.copy(alpha = 0.5f))
                }
            }
        }
    }
}

/**
 * The title field depends on the kind: announcementName, name, or title for every other kind.
 */
private fun articleTitle(row: JSONObject, kind: String): String =
    row.optString(if (kind == "announcements") "announcementName" else if (kind == "research") "name" else "title")

/**
 * Research keeps its body in document; every other kind uses description.
 */
private fun articleBody(row: JSONObject, kind: String): String =
    row.optString(if (kind == "research") "document" else "description")

fun LazyListScope.policyArticle(doc: JSONObject, sectionFilter: Int? = null) {
    item { Text(doc.optString("title"), style = MaterialTheme.typography.headlineSmall) }
    doc.optJSONObject("meta")?.let { meta ->
        item {
            Text(meta.optString("stamp"), color = gold)
            // Each meta row is a two-element array shown as "label: value"; entries that are not
            // arrays are skipped.
            meta.optJSONArray("rows")?.let { rows -> for (i in 0 until rows.length()) rows.optJSONArray(i)?.let { pair -> Text("${pair.optString(0)}: ${pair.optString(1)}", color = muted) } }
        }
    }
    doc.optString("summary").takeIf { it.isNotBlank() }?.let { summary ->
        item { SelectionContainer { Text(summary) } }
    }
    // A non-null filter keeps only sections whose n equals it.
    val sections = doc.optJSONArray("sections")?.rows().orEmpty().filter { sectionFilter == null || it.optInt("n") == sectionFilter }
    for (section in sections) {
        item { Text("${section.optInt("n")}. ${section.optString("title")}", style = MaterialTheme.typography.titleLarge) }
        val blocks = section.optJSONArray("blocks")?.rows().orEmpty()
        for (block in blocks) item {
            SelectionContainer { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A block is drawn as a table or a bulleted list, and any other kind is drawn as
                // plain text.
                when (block.optString("kind")) {
                    "table" -> Column(Modifier.horizontalScroll(rememberScrollState())) {
                        // The fixed 160 dp cell width keeps header and body columns aligned, and
                        // the horizontal scroll shows tables wider than the screen.
                        block.optJSONArray("head")?.let { head -> Row { for (i in 0 until head.length()) Text(head.optString(i), Modifier.width(160.dp).padding(8.dp), color = gold, style = MaterialTheme.typography.labelMedium) } }
                        block.optJSONArray("rows")?.let { table -> for (r in 0 until table.length()) table.optJSONArray(r)?.let { row -> HorizontalDivider(color = hairline); Row { for (c in 0 until row.length()) Text(row.optString(c), Modifier.width(160.dp).padding(8.dp), style = MaterialTheme.typography.bodySmall) } } }
                    }
                    "bullets" -> {
                        // Lead is printed before intro, and either one is skipped when blank.
                        for (key in listOf("lead", "intro")) block.optString(key).takeIf { it.isNotBlank() }?.let { Text(it) }
                        block.optJSONArray("items")?.let { items -> for (i in 0 until items.length()) Text("• ${items.optString(i)}") }
                    }
                    else -> {
                        // The id and lead are joined by a space into one gold label, shown only
                        // when the result is not blank; id "3.1" with lead "Scope" gives "3.1
                        // Scope".
                        listOf(block.optString("id"), block.optString("lead")).filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotBlank() }?.let { Text(it, color = gold) }
                        Text(block.optString("text"))
                    }
                }
            } }
        }
    }
    // Closing notes follow in this fixed order, each as its own item, and blank ones are skipped.
    listOf("endMark", "footNote", "copyright").forEach { key -> doc.optString(key).takeIf { it.isNotBlank() }?.let { item { Text(it, color = muted) } } }
}
