/*
 * Builds the settings area as Compose screens: a settings menu, an appearance editor for glass
 * finish, backdrop and flowing light, and a component gallery. The settings and appearance screens
 * keep no state of their own. Each value arrives as a parameter and each change leaves through a
 * callback, so the caller owns storage and must recompose with the new value before a switch or
 * chip visibly moves. Private helpers draw the tappable menu rows and the labelled switches that
 * both of those screens share. Only the gallery keeps local state, for its chip selection, amount
 * text and dialog flag.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DashboardCustomize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.feature.preview.GlassTier
import com.brilelia.nativeapp.ui.design.GabbarGlassSurface
import com.brilelia.nativeapp.ui.design.LocalGlass
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.ScreenHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.positive

/**
 * Tappable row with a leading gold icon, a title and subtitle, and a trailing chevron. Both icons
 * pass a null description, so accessibility services read only the two texts. Because clickable
 * comes before padding, the vertical padding is part of the touch target, and heightIn keeps the
 * row at least 64dp tall.
 */
@Composable
private fun MenuRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick).padding(vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, null, Modifier.size(22.dp), tint = gold)
    // The weighted column takes all leftover width, which pushes the chevron to the far end
    // whatever the text length.
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.titleSmall)
      Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
    }
    Icon(Icons.Outlined.ChevronRight, null, tint = muted)
  }
}

/**
 * Stateless settings list. Every switch shows the Boolean it is given and reports taps through the
 * matching callback. onOpenPrivacy defaults to an empty lambda, so callers may omit it and the
 * Privacy row then does nothing when tapped.
 */
@Composable
fun SettingsScreen(
  lightweight: Boolean,
  lowSpec: Boolean,
  accessibility: Boolean,
  glassTier: String,
  onLightweightChange: (Boolean) -> Unit,
  onLowSpecChange: (Boolean) -> Unit,
  onAccessibilityChange: (Boolean) -> Unit,
  onOpenComponents: () -> Unit,
  onBack: () -> Unit,
  onOpenAppearance: () -> Unit,
  onOpenPrivacy: () -> Unit = {},
) {
  LazyColumn(
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // Called in the list builder scope rather than inside an item block, so the heading supplies
    // its own list entries ahead of the items below.
    detailHeading("Settings", onBack = onBack)
    item { Text("Appearance", style = MaterialTheme.typography.headlineMedium) }
    item { MenuRow("Theme & appearance", "Dark surfaces with Gabbar gold", Icons.Outlined.AutoAwesome, onOpenAppearance) }
    item { NavigationRow("Privacy", onOpenPrivacy) }
    item {
      SettingSwitch(
        "Reduce transparency",
        "Use solid surfaces for stronger separation",
        lightweight,
        onLightweightChange,
      )
    }
    item {
      SettingSwitch("Reduce motion", "Keep material feedback still", lowSpec, onLowSpecChange)
    }
    item { HorizontalDivider() }
    item { Text("Preferences & diagnostics", style = MaterialTheme.typography.headlineMedium) }
    item { Text("Design tools", style = MaterialTheme.typography.titleSmall) }
    item { Text("Sample layouts for reviewing the design.", color = muted, style = MaterialTheme.typography.bodySmall) }
    item {
      SettingSwitch(
        "Design preview",
        "Sample account layouts; no financial requests",
        accessibility,
        onAccessibilityChange,
      )
    }
    item {
      MenuRow(
        "Component gallery",
        "Shared native controls and glass materials",
        Icons.Outlined.DashboardCustomize,
        onClick = onOpenComponents,
      )
    }
  }
}

/**
 * Editor for glass finish, backdrop and flowing light. The chips, description and switch reflect
 * only the values passed in, and each change is reported upward. The device note near the end
 * reads the effective environment instead.
 */
@Composable
fun AppearanceScreen(
  chromeFinish: GlassFinish,
  backdrop: GlassBackdrop,
  cursorLens: Boolean,
  onFinishChange: (GlassFinish) -> Unit,
  onBackdropChange: (GlassBackdrop) -> Unit,
  onCursorLensChange: (Boolean) -> Unit,
  onBack: () -> Unit,
) {
  // This reads the effective glass environment, which can differ from the saved `chromeFinish` and
  // `cursorLens` choices this screen edits.
  val environment = LocalGlass.current
  LazyColumn(
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    detailHeading("Appearance", onBack = onBack)
    item {
      SolidCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
          Icon(Icons.Outlined.AutoAwesome, null, tint = gold, modifier = Modifier.size(28.dp))
          Text("Gabbar dark", style = MaterialTheme.typography.titleLarge)
          // Summary built from the two labels, joined by a middle dot, so it updates as soon as
          // the caller passes new values.
          Text("${chromeFinish.label} glass · ${backdrop.label}", color = muted)
        }
      }
    }
    item { Text("Glass finish", style = MaterialTheme.typography.headlineMedium) }
    // ChipTabs works with label strings, so the tapped label is mapped back to an enum entry with
    // first. If two entries shared a label, the earlier one would win. A label with no matching
    // entry would throw NoSuchElementException.
    item { ChipTabs(GlassFinish.entries.map(GlassFinish::label), chromeFinish.label) {
      onFinishChange(GlassFinish.entries.first { entry -> entry.label == it })
    } }
    item {
      // The when has no else branch, so adding a GlassFinish value requires a new description here
      // before this compiles.
      Text(
        when (chromeFinish) {
          GlassFinish.Soft -> "Soft frost with quiet reflections."
          GlassFinish.Balanced -> "Clear reflections with balanced depth."
          GlassFinish.Liquid -> "Clearer glass, deeper refraction and stronger light."
        },
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    item { Text("Background", style = MaterialTheme.typography.headlineMedium) }
    item { ChipTabs(GlassBackdrop.entries.map(GlassBackdrop::label), backdrop.label) {
      onBackdropChange(GlassBackdrop.entries.first { entry -> entry.label == it })
    } }
    item { SettingSwitch("Flowing background", "Slow ambient light drifting behind the glass", cursorLens, onCursorLensChange) }
    item {
      SolidCard {
        Text("Made for your device", style = MaterialTheme.typography.titleSmall)
        Text(
          when {
            // The branch order sets priority: when the tier is Opaque and reduceMotion is also
            // set, only the opaque message appears.
            environment.tier == GlassTier.Opaque ->
              "Opaque surfaces are active for accessibility or device power settings. Your appearance choices stay saved."
            environment.reduceMotion ->
              "Motion is paused by your accessibility preferences. Your appearance choices stay saved."
            else ->
              "Your choices are saved on this device. Motion pauses when you leave the app; accessibility and battery settings take priority."
          },
          color = muted,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
    // Reset makes three separate callback calls in this order, so the caller gets three individual
    // updates rather than one combined change.
    item {
      OutlinedButton(
        onClick = {
          onFinishChange(GlassFinish.Liquid)
          onBackdropChange(GlassBackdrop.Gold)
          onCursorLensChange(true)
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
      ) { Text("Reset appearance") }
    }
    item {
      Text(
        "Reset restores Liquid glass, Gold background and flowing light.",
        color = muted,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

/**
 * Row pairing a title and subtitle with a controlled Switch. The switch shows only the checked
 * value it is given, so it stays put unless the caller updates that value in onChange.
 */
@Composable
private fun SettingSwitch(
  title: String,
  subtitle: String,
  checked: Boolean,
  onChange: (Boolean) -> Unit,
) {
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(title, style = MaterialTheme.typography.titleMedium)
      Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
    }
    // The title is attached as the switch's content description, so the control is announced with
    // its setting name even when focused apart from the text.
    Switch(
      checked = checked,
      onCheckedChange = onChange,
      modifier = Modifier.semanticsSetting(title),
    )
  }
}

/**
 * Appends a semantics block to the receiver with then, so modifiers already on the chain keep
 * their effect and the label is added on top.
 */
private fun Modifier.semanticsSetting(label: String): Modifier = then(Modifier.semantics {
  contentDescription = label
})

/**
 * Demonstration screen whose inputs are wired only to local state. The amount is never read, and
 * both trade buttons just raise the same dialog.
 */
@Composable
fun ComponentsScreen(onBack: () -> Unit) {
  // rememberSaveable keeps the chip choice and typed amount across configuration changes.
  // showDialog uses plain remember, so an open dialog closes when the activity is recreated.
  var selected by rememberSaveable { mutableStateOf("Spot") }
  var amount by rememberSaveable { mutableStateOf("") }
  var showDialog by remember { mutableStateOf(false) }
  LazyColumn(
    contentPadding = PaddingValues(16.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    item { ScreenHeading("Component gallery", "Native Gabbar design system", onBack = onBack) }
    item { Text("Navigation", style = MaterialTheme.typography.headlineMedium) }
    item { ChipTabs(listOf("Spot", "Futures", "Assets"), selected) { selected = it } }
    item {
      SolidCard {
        Text("Opaque financial surface", style = MaterialTheme.typography.titleMedium)
        // take(24) caps the stored text. For example, pasting a 30-character value keeps only its
        // first 24 characters. The Decimal keyboard type is only a keyboard hint and does not
        // filter which characters are accepted.
        OutlinedTextField(
          value = amount,
          onValueChange = { amount = it.take(24) },
          label = { Text("Order amount") },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          // The Buy button overrides only the container colour with positive. Sell keeps the
          // default outlined style, and both set the same flag.
          Button(
            onClick = { showDialog = true },
            colors = ButtonDefaults.buttonColors(containerColor = positive),
          ) { Text("Buy / Long") }
          OutlinedButton(onClick = { showDialog = true }) { Text("Sell / Short") }
        }
      }
    }
    item { Text("Glass surface", style = MaterialTheme.typography.headlineMedium) }
    item { GabbarGlassSurface(Modifier.fillMaxWidth(), radius = 24.dp) {
      Text("Adaptive glass", style = MaterialTheme.typography.titleMedium)
      Text("Uses native material effects when available and falls back safely elsewhere.", color = muted)
    } }
    item { Text("Dialogs", style = MaterialTheme.typography.headlineMedium) }
    item { Text("Buy / Long and Sell / Short open a native dialog.", color = muted) }
  }
  // The dialog sits outside the LazyColumn, so it is not a list item and shows whatever the scroll
  // position. Both the outside dismiss request and Close clear the flag to hide it.
  if (showDialog) {
    AlertDialog(
      onDismissRequest = { showDialog = false },
      confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Close") } },
      title = { Text("Dialog semantics") },
      text = { Text("Native dialog behavior and focus are provided by the Android component.") },
    )
  }
}
