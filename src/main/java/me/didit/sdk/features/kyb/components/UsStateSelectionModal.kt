/*
 * Lets the user pick a US state. A selector button shows the current choice, and a full-height
 * bottom sheet holds a search field and a filterable list. The modal owns the search text and gets
 * matching states from searchUsStates on each query change. It shows either a list with a bottom
 * fade or an empty-result view. Picking a row passes the UsState to the caller and then dismisses
 * the sheet. The caller owns the selected code and whether the modal is shown, and passes that
 * code back in to highlight the row.
 */
package me.didit.sdk.features.kyb.components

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
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.features.kyb.searchUsStates
import me.didit.sdk.features.kyb.usStateName
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * US state picker: a selector button and a bottom-sheet modal with search,
 * an edge-fading list and an [EmptySearchView] when nothing matches.
 */
@Composable
fun UsStateSelectorButton(
    selectedStateCode: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A blank code gives null, which shows the region placeholder. A non-blank code shows its
    // state name, or the raw code when usStateName has no match, so "TX" shows its name but an
    // unknown "ZZ" shows "ZZ".
    val displayName =
        selectedStateCode.takeIf { it.isNotBlank() }?.let { usStateName(it) ?: it }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both the text and its colour depend on whether displayName is null, so the placeholder
        // uses the secondary colour and a real choice uses pillText.
        Text(
            text = displayName ?: stringResource(R.string.kyb_field_region),
            modifier = Modifier.weight(1f),
            style =
                DiditTypography.body.copy(
                    fontWeight = FontWeight.Medium,
                ),
            color = if (displayName != null) ThemeManager.pillText else ThemeManager.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // When disabled, the clickable is switched off and the dropdown arrow is hidden, so the
        // button reads as fixed text.
        if (enabled) {
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = ThemeManager.pillText,
                modifier = Modifier.padding(start = 12.dp).size(20.dp),
            )
        }
    }
}

/**
 * Shows the picker inside SdkBottomSheet. It does not store the selection: the caller passes
 * selectedStateCode in and gets the picked state back through onStateSelected.
 */
@Composable
fun UsStateSelectionModal(
    selectedStateCode: String,
    onStateSelected: (UsState) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query lives only in this composition, so it starts empty each time the modal is shown
    // again.
    var searchText by remember { mutableStateOf("") }
    // Keying remember on searchText builds a new derived state for each query, so searchUsStates
    // runs once per distinct query and not on every recomposition.
    val displayedStates = remember(searchText) { derivedStateOf { searchUsStates(searchText) } }

    // A heightFraction of 1f asks for a full-height sheet. Dismissing the sheet and pressing the
    // header close button both go to the same onDismiss.
    SdkBottomSheet(
        onDismiss = onDismiss,
        containerColor = ThemeManager.background,
        heightFraction = 1f,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            ModalHeader(onDismiss = onDismiss)

            SearchField(
                text = searchText,
                onTextChange = { searchText = it },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp)
                        .padding(bottom = 8.dp),
            )

            // An empty result replaces the list. The weight makes the empty view take the rest of
            // the column height so its content can centre vertically.
            if (displayedStates.value.isEmpty()) {
                EmptySearchView(Modifier.weight(1f))
            } else {
                // The chosen state reaches the caller before onDismiss runs, so the caller can
                // store the new code before the sheet closes.
                StateList(
                    states = displayedStates.value,
                    selectedStateCode = selectedStateCode,
                    onStateSelected = { state ->
                        onStateSelected(state)
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 32.dp),
                )
            }
        }
    }
}

/**
 * Draws a drag handle and a row with the close button at the start and the title centred. All
 * three are overlaid in one Box, not laid out in sequence.
 */
@Composable
private fun ModalHeader(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // RoundedCornerShape(50) is a percentage, so the 36 by 5 dp bar gets fully rounded
            // ends.
            Box(
                modifier =
                    Modifier
                        .size(width = 36.dp, height = 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFCFCFCF)),
            )
        }

        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A 32 dp circular close control that calls onDismiss directly, the same as dismissing
            // the sheet.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ThemeManager.surface2)
                        .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.common_close),
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(16.dp),
                )
            }

            // The title is aligned to the centre of the full-width Box, so the close button at the
            // start does not shift it off centre.
            Text(
                text = stringResource(R.string.kyb_field_region),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
                modifier = Modifier.align(Alignment.Center),
            )

            // An empty 32 dp box at the end edge, matching the close button's size on the opposite
            // side.
            Spacer(Modifier.align(Alignment.CenterEnd).size(32.dp))
        }
    }
}

/**
 * A stateless field: the caller holds the text, and every edit or clear goes back out through
 * onTextChange.
 */
@Composable
private fun SearchField(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is reused for the clip, the background and the border so all three match.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)
    // TextStyle.merge lets any values set in DiditTypography.body replace the base style, so
    // pillText is used only if body sets no colour.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
        cursorBrush = SolidColor(ThemeManager.panel),
        singleLine = true,
        modifier = modifier,
        decorationBox = { innerTextField ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(ThemeManager.surface2, shape)
                        .border(2.dp, ThemeManager.surface2, shape)
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    modifier = Modifier.size(36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.placeholder,
                    )
                }

                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder sits in the same Box as the inner field and under it, and
                    // only while the text is empty, so it disappears on the first typed character.
                    if (text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.country_search_placeholder),
                            style = DiditTypography.body,
                            color = ThemeManager.placeholder,
                        )
                    }
                    innerTextField()
                }

                // Clearing calls onTextChange with an empty string, which resets the caller's
                // query and so brings back the full list.
                if (text.isNotEmpty()) {
                    IconButton(
                        onClick = { onTextChange("") },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = stringResource(R.string.common_clear),
                            modifier = Modifier.size(10.dp),
                            tint = ThemeManager.pillText,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Shows the states in a lazy list. A fade is drawn over the bottom edge until the last row is on
 * screen.
 */
@Composable
private fun StateList(
    states: List<UsState>,
    selectedStateCode: String,
    onStateSelected: (UsState) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // This value is in raw pixels, not dp, so the fade covers a different physical height on
    // screens of different density.
    val fadeHeightPx = 40f

    // True only when the last visible row is the final item. With 50 states, seeing index 49 hides
    // the fade. An empty layout has no visible rows, so the value is false.
    val isAtBottom = remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            lastVisible != null && lastVisible.index == listState.layoutInfo.totalItemsCount - 1
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier =
                Modifier
                    .fillMaxSize()
                    .bottomFadingEdge(
                        fadeHeight = fadeHeightPx,
                        isVisible = !isAtBottom.value,
                    ),
        ) {
            // Using the state code as the LazyColumn key means codes must be unique in the list. A
            // duplicate key makes LazyColumn fail at runtime.
            items(
                states,
                key = { it.code },
            ) { state ->
                StateListItem(
                    state = state,
                    isSelected = state.code == selectedStateCode,
                    onClick = { onStateSelected(state) },
                )
            }
        }
    }
}

/**
 * Fades the bottom of the content by masking its alpha. The offscreen compositing strategy makes
 * the DstIn mask apply only to this layer's own pixels, so it fades the rows to transparent
 * instead of blending with what is drawn behind.
 */
private fun Modifier.bottomFadingEdge(
    fadeHeight: Float,
    isVisible: Boolean,
): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // The content must be drawn first, because DstIn keeps the content that already
            // exists, scaled by the mask's alpha.
            drawContent()
            if (isVisible) {
                // The mask is opaque down to 1 − fadeHeight/height and then runs to transparent.
                // With an 800 px list and a 40 px fade, the stop is at 0.95, so only the bottom 40
                // px fade out.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colorStops =
                                arrayOf(
                                    0f to Color.White,
                                    1f - fadeHeight / size.height to Color.White,
                                    1f to Color.Transparent,
                                ),
                        ),
                    blendMode = BlendMode.DstIn,
                )
            }
        }

/**
 * One tappable row with the state name, in bold when selected, and its code in a smaller caption
 * at the end.
 */
@Composable
internal fun StateListItem(
    state: UsState,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = state.name,
            modifier = Modifier.weight(1f),
            color = ThemeManager.secondary,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = DiditTypography.body,
        )
        Text(
            text = state.code,
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption,
        )
    }
}

/**
 * Centres its icon and messages inside whatever space the caller gives it. In the modal that is
 * the weighted rest of the column.
 */
@Composable
private fun EmptySearchView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = ThemeManager.surface1,
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.country_no_results),
            style = DiditTypography.headline,
            color = ThemeManager.primary,
        )
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.country_try_different_search),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )
    }
}
