/*
 * Builds the Compose screens for privacy, the services directory and single service pages, along
 * with disabled field and button helpers, a label/value row and a decorative reward wheel. None of
 * these screens navigates by itself: each takes onBack and an onOpen callback and passes that
 * callback a route id string. ServicesScreen filters ServiceCategory ids and the extra
 * serviceCatalogue entries against one saved search query. ServiceJourneyScreen sends "fees" and
 * "terms" to ConnectedContentScreen and shows every other entry as UnavailableProduct.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilelia.nativeapp.feature.preview.ServiceEntry
import com.brilelia.nativeapp.feature.preview.serviceCatalogue
import com.brilelia.nativeapp.feature.services.ContentViewModel
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.muted
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun PrivacyScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Heading first, then the controls card, then three rows that each hand onOpen a fixed route
    // id ("export", "delete", "terms"). detailHeading is called directly on the list scope rather
    // than inside item, so it adds its own list items.
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        detailHeading("Privacy", onBack = onBack)
        item { PrivacyControlsScreen() }
        item { NavigationRow("Data export", { onOpen("export") }, "Download your account records as CSV") }
        item { NavigationRow("Close account", { onOpen("delete") }, "Review requirements before requesting closure") }
        item { NavigationRow("Terms & privacy", { onOpen("terms") }, "Read published policies") }
    }
}

/** What this device and the account keep, and where each is controlled. */
@Composable
fun PrivacyControlsScreen() {
    SolidCard {
        Text("Your data", style = MaterialTheme.typography.titleMedium)
        Text("Account records stay with your account: export them as CSV or request closure below. This device keeps only your session and display choices, and signing out removes the session.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** Every service by category, searchable by name; the Account Center entry leads to the account hub. */
@Composable
fun ServicesScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes, such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    LazyColumn(Modifier.testTag("services"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        detailHeading("Services", onBack = onBack)
        // Input is cut to its first 40 characters, so longer pasted text is truncated rather than
        // rejected.
        item { ProductSearchField(query, { query = it.take(40) }, "Search services") }
        ServiceCategory.entries.forEach { category ->
            val ids = category.ids.filter { it.contains(query.trim(), true) || serviceTitle(it).contains(query.trim(), true) }
            // The Account Center row belongs only to the Account category and appears only when
            // that category's label contains the query. An empty query always shows it.
            val hub = category == ServiceCategory.Account && category.label.contains(query.trim(), true)
            // A category heading is emitted only if some id matched or the hub row will show, so
            // categories with no matches disappear entirely.
            if (ids.isNotEmpty() || hub) item { SectionHeading(category.label) }
            // The description is null when the id has no catalogue entry.
            items(ids) { id -> NavigationRow(serviceTitle(id), { onOpen(id) }, serviceCatalogue.firstOrNull { it.id == id }?.description) }
            if (hub) item { NavigationRow(category.label, { onOpen("account-center") }, "Profile, security, activity and privacy") }
        }
        // Routes that no category lists and no other screen opens, under the catalogue's own groups.
        serviceCatalogue.filter { it.id in listOf("advertiser", "feedback", "fees") && (it.id.contains(query.trim(), true) || it.title.contains(query.trim(), true)) }
            .groupBy { it.group }.forEach { (group, entries) ->
                item { SectionHeading(group) }
                // groupBy keeps groups in the order they first appear in the catalogue, so
                // sections follow catalogue order.
                items(entries) { entry -> NavigationRow(entry.title, { onOpen(entry.id) }, entry.description) }
            }
    }
}

/**
 * Falls back to the id with its first letter capitalised when the catalogue has no entry, e.g.
 * "export" becomes "Export".
 */
private fun serviceTitle(id: String) = serviceCatalogue.firstOrNull { it.id == id }?.title ?: id.replaceFirstChar(Char::uppercase)

@Composable
internal fun ServiceJourneyScreen(service: ServiceEntry, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // These two ids show loaded content instead of the placeholder. viewModel() scopes
    // ContentViewModel to the current ViewModelStoreOwner, so both ids share one instance within
    // that owner. The return stops the list below from also being emitted.
    if (service.id in listOf("fees", "terms")) {
        ConnectedContentScreen(viewModel<ContentViewModel>(), service.id, onBack)
        return
    }
    // The test tag carries the id, e.g. "service-export".
    LazyColumn(Modifier.testTag("service-${service.id}"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        detailHeading(service.title, onBack = onBack)
        item {
            UnavailableProduct(service.title, onOpen)
        }
    }
}

@Composable
fun UnavailableField(label: String) {
    // The value is always empty and edits are ignored. The label appears only as placeholder text.
    OutlinedTextField(
        value = "",
        onValueChange = {},
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = false,
        placeholder = { Text(label) },
        singleLine = true,
    )
}

@Composable
fun UnavailableAction(label: String) = Button(
    onClick = {},
    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
    enabled = false,
) { Text(label) }

@Composable
fun KeyValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) gives the label all remaining width, so the value keeps its natural width at
        // the end and a long label wraps instead.
        Text(label, Modifier.weight(1f), color = muted, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ClosedRewardWheel() {
    // Above 1.3x font scale the labels sit closer to the centre (radius 70 instead of 77), get
    // wider columns (82dp instead of 66dp), and drop the "Not active" caption so text still fits.
    val compact = LocalDensity.current.fontScale > 1.3f
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(260.dp), contentAlignment = Alignment.Center) {
            // Drawn first and shifted 5dp down, so it shows as a shadow under the wheel.
            Canvas(Modifier.size(242.dp).offset(y = 5.dp)) { drawCircle(Color.Black.copy(alpha = 0.5f)) }
            Canvas(Modifier.size(242.dp)) {
                drawCircle(Brush.linearGradient(listOf(Color(0xFFFFE3A0), Color(0xFF8B652A), gold)))
                // Each segment is inset 10dp on every side, so the gradient circle stays visible
                // as a rim. Segment i spans -120+60i to -60+60i degrees, measured clockwise from
                // three o'clock. Segment 0 therefore runs from -120 to -60 and is centred on -90,
                // the top, which is where label 0 sits.
                val stroke = 10.dp.toPx()
                repeat(6) { i ->
                    drawArc(
                        color = if (i % 2 == 0) Color(0xFF28251D) else Color(0xFF3A3020),
                        startAngle = -120f + i * 60f,
                        sweepAngle = 60f,
                        useCenter = true,
                        topLeft = Offset(stroke, stroke),
                        size = Size(size.width - 2 * stroke, size.height - 2 * stroke),
                    )
                }
            }
            // Labels sit on a circle, starting at the top and going clockwise.
            listOf("Watch", "20 pts", "30 pts", "iPhone", "50 pts", "100 pts").forEachIndexed { i, label ->
                val angle = (-90 + i * 60) * PI / 180.0
                // Offsets are measured from the box centre, because the box centres its children.
                // At i = 1 the angle is -30°, giving x ≈ 66.7dp and y = -38.5dp with radius 77.
                val radius = if (compact) 70.0 else 77.0
                Column(Modifier.offset(x = (cos(angle) * radius).toFloat().dp, y = (sin(angle) * radius).toFloat().dp).width(if (compact) 82.dp else 66.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only indices 0 and 3 get device icons and, when not compact, a "Not active"
                    // caption. The other labels show text alone.
                    if (i == 0 || i == 3) Icon(if (i == 0) Icons.Outlined.Watch else Icons.Outlined.PhoneIphone, null, Modifier.size(22.dp), gold)
                    Text(label, color = ink, style = MaterialTheme.typography.labelSmall)
                    if (!compact && (i == 0 || i == 3)) Text("Not active", color = muted, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Emitted after the labels, so the centre hub draws on top of them.
            Box(Modifier.size(54.dp).background(gold, CircleShape), contentAlignment = Alignment.Center) { Icon(Icons.Outlined.CardGiftcard, null, tint = canvas) }
            // align overrides the box's centre alignment and pins the pointer to the top edge
            // above segment 0.
            Icon(Icons.Outlined.ArrowDropDown, "Wheel pointer", Modifier.align(Alignment.TopCenter).size(34.dp), tint = gold)
        }
        Text("Points rewards only", color = gold, style = MaterialTheme.typography.labelMedium)
        Text("Device prizes are not active. One spin per week when enabled.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
