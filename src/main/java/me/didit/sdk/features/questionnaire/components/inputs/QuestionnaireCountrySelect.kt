/*
 * A Compose country picker for questionnaire answers: a tappable trigger row shows the chosen
 * country's flag and name, or a placeholder, and opens a bottom sheet. The sheet builds a
 * name-sorted list of ISO country codes and filters it by the search text against both the name
 * and the code. While the search is empty, the current selection is pinned above a divider.
 * Picking a row reports its alpha-2 code through onCountryChange and closes the sheet. The caller
 * owns the selected code, so the trigger only changes once the caller passes the new value back
 * in.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

private val triggerButtonRadius: RoundedCornerShape
    @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)

private val triggerLabelStyle: TextStyle
    @Composable get() = DiditTypography.body.copy(color = ThemeManager.pillText)

private val panelInnerRadius: RoundedCornerShape
    @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)

private val grabberColor: Color
    @Composable get() = ThemeManager.surface1

/**
 * The fixed text styles below carry no color; each use site copies in a theme color at composition
 * time.
 */
private val SheetTitleStyle = TextStyle(
    fontSize = 16.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = (-0.4).sp,
    lineHeight = 24.sp,
)

private val CountryRowTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = (20).sp,
)

private val CurrentLocationLabelStyle = TextStyle(
    fontSize = 9.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.18.sp,
    lineHeight = (11).sp,
)

/**
 * An empty selectedCountryCode means nothing is selected: no flag is drawn and the label falls
 * back to a placeholder.
 */
@Composable
fun QuestionnaireCountrySelect(
    question: QuestionnaireQuestion,
    selectedCountryCode: String,
    onCountryChange: (String) -> Unit,
) {
    // Sheet visibility is held with plain remember, so it survives recomposition but is not saved
    // across configuration changes.
    var showSheet by remember { mutableStateOf(false) }

    // Stays null for an empty code so the label below can fall through to the placeholders.
    val countryName = if (selectedCountryCode.isNotEmpty()) {
        CountryUtils.getCountryName(selectedCountryCode)
    } else null

    // Trigger row
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(triggerButtonRadius)
            .background(ThemeManager.surface2)
            .clickable { showSheet = true }
            .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left side
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectedCountryCode.isNotEmpty()) {
                RemoteFlagView(countryCode = selectedCountryCode, size = 20.dp)
            }
            // Fallback order is the country name, then a non-empty question placeholder, then the
            // bundled string; for example, an empty code with placeholder "" shows the string
            // resource.
            Text(
                text = countryName ?: question.placeholder?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.questionnaire_placeholder_country),
                modifier = Modifier.weight(1f, fill = false),
                style = triggerLabelStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Spacer + chevron
        Spacer(Modifier.width(16.dp))
        // The chevron is decorative, so it has no content description; the whole row is the click
        // target.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.size(16.dp),
        )
    }

    if (showSheet) {
        SdkBottomSheet(
            onDismiss = { showSheet = false },
            containerColor = ThemeManager.background,
        ) {
            // A selection reports the code before hiding the sheet; dismissing by drag or by the
            // close button only hides it.
            CountrySheet(
                selectedCountryCode = selectedCountryCode,
                onDismiss = { showSheet = false },
                onCountrySelected = { code ->
                    onCountryChange(code)
                    showSheet = false
                },
            )
        }
    }
}

/**
 * The ColumnScope receiver lets the content column below use weight(1f) to take the sheet height
 * left after the grabber and header.
 */
@Composable
private fun ColumnScope.CountrySheet(
    selectedCountryCode: String,
    onDismiss: () -> Unit,
    onCountrySelected: (String) -> Unit,
) {
    // CountrySheet leaves composition whenever showSheet is false, so this remembered text resets
    // to empty each time the sheet opens.
    var searchText by remember { mutableStateOf("") }

    // Builds the list once per sheet opening as pairs of alpha-2 code and display name, sorted by
    // name rather than by code.
    val allCountries = remember {
        java.util.Locale.getISOCountries()
            .map { code -> code to CountryUtils.getCountryName(code) }
            .sortedBy { it.second }
    }

    // Case-insensitive substring match on the name or the code. For example, "de" matches the code
    // "DE" and any name containing "de", so one query can return both kinds of hit.
    val filtered = remember(searchText, allCountries) {
        if (searchText.isEmpty()) allCountries
        else allCountries.filter {
            it.second.contains(searchText, ignoreCase = true) || it.first.contains(searchText, ignoreCase = true)
        }
    }

    // The selection is pinned only when there is one and no search is active; typing un-pins it,
    // so it then appears among the results.
    val showPreselected = selectedCountryCode.isNotEmpty() && searchText.isEmpty()
    val rows = remember(filtered, showPreselected, selectedCountryCode) {
        // Drops the pinned code from the regular rows so it is not listed twice while pinned.
        if (showPreselected) filtered.filter { it.first != selectedCountryCode }
        else filtered
    }

    // Grabber
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(grabberColor),
        )
    }

    // Header: [xmark]  [Select a country]
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(32.dp)
                .clip(CircleShape)
                .background(ThemeManager.surface2)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.common_close),
                tint = ThemeManager.pillText,
                modifier = Modifier.size(16.dp),
            )
        }

        Text(
            text = stringResource(R.string.questionnaire_country_select_title),
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            style = SheetTitleStyle,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
        )
    }

    // Content below header
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(bottom = 12.dp),
    ) {
        // Search field
        SearchField(
            value = searchText,
            onValueChange = { searchText = it },
        )

        Spacer(Modifier.height(8.dp))

        // Tests filtered rather than rows, so the empty state only appears when a search matches
        // nothing; the pinned row never shows alongside it, because pinning requires an empty
        // search.
        if (filtered.isEmpty()) {
            EmptyResults(modifier = Modifier.weight(1f))
        } else {
            CountryListBox(
                modifier = Modifier.weight(1f),
                showPreselected = showPreselected,
                preselectedCode = selectedCountryCode,
                rows = rows,
                onCountrySelected = onCountrySelected,
            )
        }
    }
}

/**
 * A single-line search box with a leading icon. The hint is drawn inside the text field's
 * decoration, so no separate label is needed.
 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    val shape = panelInnerRadius
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .border(2.dp, ThemeManager.surface2, shape)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                tint = ThemeManager.surface1,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(4.dp))
        // The text color is read once here for the field's style, while the hint below reads its
        // own placeholder color.
        val textColor = ThemeManager.pillText
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = CountryRowTextStyle.copy(color = textColor),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.button1),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint sits under the inner field in the same Box and is shown only while
                    // the value is empty, so it disappears on the first typed character.
                    if (value.isEmpty()) {
                        Text(
                            stringResource(R.string.questionnaire_country_search),
                            style = CountryRowTextStyle.copy(color = ThemeManager.placeholder),
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Fills the weighted space given by the caller and centers the no-results message in it.
 */
@Composable
private fun EmptyResults(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            stringResource(R.string.questionnaire_no_results),
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = (24).sp),
            color = ThemeManager.surface1,
        )
    }
}

/**
 * A lazy list of country rows with an optional pinned entry at the top. A bottom fade is shown
 * until the last item's bottom edge is inside the viewport.
 */
@Composable
private fun CountryListBox(
    modifier: Modifier = Modifier,
    showPreselected: Boolean,
    preselectedCode: String,
    rows: List<Pair<String, String>>,
    onCountrySelected: (String) -> Unit,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        val listState = rememberLazyListState()
        // derivedStateOf makes scrolling recompose only when this boolean flips, not on every
        // layout pass. For example, with 250 items, a last visible index of 249, offset 600, size
        // 44 and viewport end 650, 644 ≤ 650 gives true. An empty list gives false.
        val isAtBottom by remember {
            derivedStateOf {
                val layoutInfo = listState.layoutInfo
                val lastItem = layoutInfo.visibleItemsInfo.lastOrNull()
                lastItem != null &&
                        layoutInfo.totalItemsCount > 0 &&
                        lastItem.index >= layoutInfo.totalItemsCount - 1 &&
                        lastItem.offset + lastItem.size <= layoutInfo.viewportEndOffset
            }
        }

        // Rows outside the viewport are not composed.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (showPreselected) {
                // The pinned entry uses a string key that differs from the two-letter code keys of
                // the rows, so it cannot clash with them.
                item(key = "preselected_header") {
                    Column {
                        // The pinned row looks its name up again instead of reading it from rows,
                        // since its pair was filtered out of that list.
                        CountryRow(alpha2 = preselectedCode, name = CountryUtils.getCountryName(preselectedCode)) {
                            onCountrySelected(preselectedCode)
                        }
                        Spacer(Modifier.height(4.dp))
                        HorizontalDivider(color = ThemeManager.surface2, thickness = 1.dp)
                    }
                }
            }

            // Rows are keyed by code. LazyColumn needs unique keys, which holds because
            // getISOCountries yields distinct codes and the pinned code is removed from rows.
            items(
                rows,
                key = { it.first },
            ) { (code, name) ->
                CountryRow(alpha2 = code, name = name) { onCountrySelected(code) }
            }
        }

        // Gradient fade overlay at bottom (hidden when scrolled to end)
        if (!isAtBottom) {
            // Drawn after the LazyColumn in the Box, so it overlays the last 40dp, fading from
            // transparent to the sheet background.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                ThemeManager.background.copy(alpha = 0f),
                                ThemeManager.background,
                            )
                        )
                    ),
            )
        }
    }
}

/**
 * A tappable flag and name row; the caller's onClick decides which code is reported.
 */
@Composable
private fun CountryRow(alpha2: String, name: String, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple stays inside the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(panelInnerRadius)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        RemoteFlagView(countryCode = alpha2, size = 20.dp)
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            style = CountryRowTextStyle.copy(color = ThemeManager.secondary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
