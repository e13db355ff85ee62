/*
 * Shows a full-height bottom sheet where the user picks a country from a searchable list, with an
 * optional preselected country pinned above the rest. The search text lives in
 * CountrySelectionModal's local state, and each keystroke from SearchField updates it. That update
 * recomputes the displayed list and chooses between the list, a no-results view and a no-countries
 * view. CountryList renders the entries in a LazyColumn through CountryListItem and fades its
 * bottom edge via bottomFadingEdge until the last item is visible. A tap reports the country
 * through onCountrySelected and then calls onDismiss, so the caller receives the choice before the
 * sheet is asked to close.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Callers own the country data and the selection, and are only told about a pick or a dismissal;
 * the search query stays inside this composable. When the query is empty, preselectedCountry is
 * kept out of the main list by comparing code, not by object equality.
 */
@Composable
fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country? = null,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit
) {
    // The query is held with remember rather than saved state, so it starts empty each time the
    // modal enters composition. The clear button in SearchField also resets it to empty.
    var searchText by remember { mutableStateOf("") }

    // Filtered list, recomputed only when its inputs change
    val displayedCountries by remember(searchText, countries, preselectedCountry) {
        // The remember keys rebuild this derived state when the query, the source list or the
        // preselected country changes. derivedStateOf then caches the filtered result, so
        // recomposing the sheet for other reasons does not filter again.
        derivedStateOf {
            val baseList = if (searchText.isEmpty()) {
                countries
            } else {
                // Matching is delegated to Country.search over the whole source list, so the
                // preselected country can appear among the results while a query is active.
                Country.search(searchText, countries)
            }

            // Exclude the preselected country from the main list (if showing all)
            if (searchText.isEmpty() && preselectedCountry != null) {
                // With an empty query, CountryList shows the preselected country in its own
                // section, so it is removed here by code to avoid showing it twice. For example,
                // countries A, B, C with B preselected give a main list of A, C.
                baseList.filter { it.code != preselectedCountry.code }
            } else {
                baseList
            }
        }
    }

    // Modal bottom sheet
    SdkBottomSheet(
        onDismiss = onDismiss,
        containerColor = ThemeManager.background,
        heightFraction = 1f
    ) {
        // statusBarsPadding keeps the header below the status bar, because the sheet takes the
        // full height (heightFraction 1f).
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // Header: drag handle + title
            ModalHeader(onDismiss = onDismiss)

            // Search bar
            SearchField(
                text = searchText,
                onTextChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 8.dp)
            )

            // Branch order matters: the empty source list is checked first, so NoCountriesView
            // wins even when a query has been typed.
            if (countries.isEmpty()) {
                NoCountriesView(modifier = Modifier.weight(1f))
            } else if (displayedCountries.isEmpty() && (preselectedCountry == null || searchText.isNotEmpty())) {
                // An empty filtered list counts as no results only when nothing is pinned above
                // it. Example: countries holds only X, X is preselected and the query is empty.
                // displayedCountries is then empty, but preselectedCountry is set and searchText
                // is empty, so the else branch runs and the list shows just the pinned X section.
                EmptySearchView(modifier = Modifier.weight(1f))
            } else {
                // Country list
                CountryList(
                    countries = displayedCountries,
                    selectedCountry = selectedCountry,
                    // Hide preselected item if user is searching
                    preselectedCountry = if (searchText.isEmpty()) preselectedCountry else null,
                    onCountrySelected = { country ->
                        onCountrySelected(country)
                        onDismiss()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 32.dp)
                )
            }
        }
    }
}

// ───────────────────────────────────────────────────────────────────────────
// Header
// Layout: Box { close (32x32) | centered title | balance spacer (32x32) }
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun ModalHeader(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Within the header, only the close button responds to taps; it calls the same onDismiss that
    // is passed to the sheet.
    Column(modifier = modifier.fillMaxWidth()) {
        // Drag handle
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // RoundedCornerShape(50) is a percentage, so the 36x5dp handle gets fully rounded
            // ends.
            Box(
                modifier = Modifier
                    .size(width = 36.dp, height = 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFCFCFCF))
            )
        }

        // Children are placed with align inside one Box, so the title is centred on the full row
        // width whatever the close button's size. The 32dp spacer at the end mirrors the close
        // button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Close button
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.surface2)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.common_close),
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(16.dp)
                )
            }

            // Title
            Text(
                text = stringResource(R.string.document_select_country),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
                modifier = Modifier.align(Alignment.Center)
            )

            // Balance spacer
            Spacer(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(32.dp)
            )
        }
    }
}

// ───────────────────────────────────────────────────────────────────────────
// Search field — BasicTextField + decorationBox
// Layout: border(2dp surface2) { Row { SearchIcon(36) | field | clear? } }
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun SearchField(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape is shared by clip, background and border, so all three follow the same rounded
    // outline.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)

    // The text field draws nothing around the text by itself; all visible chrome comes from
    // decorationBox. decorationBox receives innerTextField and must call it exactly once for the
    // editable text to appear.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = modifier,
        textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
        singleLine = true,
        cursorBrush = SolidColor(ThemeManager.panel),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeManager.surface2, shape)
                    .border(width = 2.dp, color = ThemeManager.surface2, shape = shape)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Box(
                    modifier = Modifier.size(36.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        tint = ThemeManager.placeholder,
                        modifier = Modifier.size(20.dp)
                    )
                }

                // The placeholder and innerTextField share one Box. The placeholder is emitted
                // first, so the real text and cursor draw above it, and it is removed as soon as
                // the text is non-empty.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.country_search_placeholder),
                            style = DiditTypography.body,
                            color = ThemeManager.placeholder
                        )
                    }
                    innerTextField()
                }

                if (text.isNotEmpty()) {
                    // Clearing goes through onTextChange rather than local state. The parent's
                    // searchText therefore becomes empty, and the full list with the pinned
                    // country returns.
                    IconButton(
                        onClick = { onTextChange("") },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Clear",
                            tint = ThemeManager.secondary,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }
        }
    )
}

// ───────────────────────────────────────────────────────────────────────────
// Bottom fading edge (utility modifier applied to the country list)
// ───────────────────────────────────────────────────────────────────────────

private fun Modifier.bottomFadingEdge(fadeHeight: Float, isVisible: Boolean): Modifier {
    // Offscreen compositing renders the list into its own layer first. Without it, the DstIn rect
    // would blend with whatever is already drawn behind the list, not only with the list's own
    // pixels.
    return this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // When isVisible is false, the content is drawn unmasked, though the offscreen layer
            // is still used.
            if (isVisible) {
                // fadeHeight is in pixels, because size is in pixels here. Example: a list 800px
                // tall with fadeHeight 40 gives a middle stop at 1 - 40/800 = 0.95. Content then
                // stays opaque down to 760px and fades to transparent over the last 40px.
                val brush = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color.White,
                        1f - (fadeHeight / size.height) to Color.White,
                        1f to Color.Transparent
                    )
                )
                // The white colour itself never reaches the screen; only the gradient's alpha
                // scales the list pixels beneath it.
                drawRect(
                    brush = brush,
                    blendMode = BlendMode.DstIn // Keeps the alpha of the gradient (White -> Transparent)
                )
            }
        }
}

// ───────────────────────────────────────────────────────────────────────────
// Country list (flat LazyColumn — preselected item inline)
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun CountryList(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country?,
    onCountrySelected: (Country) -> Unit,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    val isAtBottom = remember {
        // derivedStateOf lets layout changes during scrolling be read without recomposing
        // CountryList on every frame. Only a change of the Boolean triggers recomposition.
        derivedStateOf {
            val lastItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // When a preselected country is shown, totalItemsCount includes the header, pinned
            // item and divider, so the index is compared against the true last row. With no items,
            // lastOrNull is null and the result is false, so the fade stays on.
            lastItem != null && lastItem.index == listState.layoutInfo.totalItemsCount - 1
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Scrollable country list, faded at the bottom until the end is reached
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .bottomFadingEdge(40f, !isAtBottom.value),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Preselected country at top
            if (preselectedCountry != null) {
                // The three pinned entries use fixed string keys with a preselected_ prefix, so
                // they stay distinct from the country-code keys of the main list. LazyColumn
                // requires keys to be unique.
                item(key = "preselected_header") {
                    Text(
                        text = stringResource(R.string.country_current_location),
                        style = DiditTypography.caption,
                        color = ThemeManager.secondary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 4.dp, bottom = 6.dp)
                    )
                }

                // onClick reports the preselected country itself, and the modal's wrapper then
                // dismisses the sheet.
                item(key = "preselected_${preselectedCountry.code}") {
                    CountryListItem(
                        country = preselectedCountry,
                        onClick = { onCountrySelected(preselectedCountry) }
                    )
                }

                item(key = "preselected_divider") {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 2.dp),
                        color = ThemeManager.surface1
                    )
                }
            }

            // Items are keyed by code, so each code may appear only once in countries. Stable keys
            // also keep each item's state tied to its country when filtering changes the list.
            items(
                countries,
                key = { it.code }
            ) { country ->
                CountryListItem(
                    country = country,
                    onClick = { onCountrySelected(country) }
                )
            }
        }
    }
}

// ───────────────────────────────────────────────────────────────────────────
// Country row
// ───────────────────────────────────────────────────────────────────────────

@Composable
internal fun CountryListItem(
    country: Country,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. clip before clickable gives the press indication the rounded
    // 8dp outline, and padding after clickable puts the 12dp vertical padding inside the tappable
    // area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is looked up by alpha2Code in lower case, while list keys and preselected
        // matching use code.
        RemoteFlagView(
            countryCode = country.alpha2Code.lowercase(),
            size = 20.dp
        )

        // weight(1f) gives the name all remaining width after the 20dp flag and 9dp gap, so a long
        // name wraps instead of widening the row.
        Text(
            text = country.name,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.weight(1f)
        )
    }
}

// ───────────────────────────────────────────────────────────────────────────
// Empty states
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun EmptySearchView(modifier: Modifier = Modifier) {
    // Centered magnifying glass, title and hint
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The Column fills the weighted slot the modal gives it and centres the icon, title and
        // hint vertically within it.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = ThemeManager.surface1,
            modifier = Modifier.size(48.dp)
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.country_no_results),
            style = DiditTypography.headline,
            color = ThemeManager.primary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.country_try_different_search),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Shown when the caller passes an empty countries list. It takes the same weighted slot as the
 * list, so the header and search field stay at the top.
 */
@Composable
private fun NoCountriesView(modifier: Modifier = Modifier) {
    // Simple centered text
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.document_no_countries),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}
