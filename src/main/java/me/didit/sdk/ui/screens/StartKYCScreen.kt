/*
 * Renders the opening screen of a verification flow: a title block picked from copy overrides and
 * the feature list, a scrollable list of feature steps, and a bottom block with the continue
 * button, legal consent links and footer. StartKYCScreen holds the one open/closed flag for the
 * language picker and hands it down to LanguageSelector, which shows LanguageDropdown while open.
 * A pick from the dropdown closes the menu and reports the language upward only when it differs
 * from the current one. The three top-level tables keyed by SupportedLanguage supply the
 * dropdown's order, its English labels (also used for search) and its flag codes. Pressing
 * continue logs a button event through EventService before calling onContinue.
 */
package me.didit.sdk.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.sandbox.ui.SandboxScenarioSection
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.EstimatedTimeBadge
import me.didit.sdk.ui.components.FeatureStepsList
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Order of the dropdown rows after the current language, which is always moved to the top; a
 * SupportedLanguage value left out of this list shows up only when it is the current language.
 */
private val WEB_LANGUAGE_ORDER = listOf(
    SupportedLanguage.ARABIC,
    SupportedLanguage.BULGARIAN,
    SupportedLanguage.BENGALI,
    SupportedLanguage.BOSNIAN,
    SupportedLanguage.CATALAN,
    SupportedLanguage.MONTENEGRIN,
    SupportedLanguage.CZECH,
    SupportedLanguage.DANISH,
    SupportedLanguage.GERMAN,
    SupportedLanguage.GREEK,
    SupportedLanguage.ENGLISH,
    SupportedLanguage.SPANISH,
    SupportedLanguage.ESTONIAN,
    SupportedLanguage.PERSIAN,
    SupportedLanguage.FINNISH,
    SupportedLanguage.FRENCH,
    SupportedLanguage.HEBREW,
    SupportedLanguage.HINDI,
    SupportedLanguage.CROATIAN,
    SupportedLanguage.HUNGARIAN,
    SupportedLanguage.ARMENIAN,
    SupportedLanguage.INDONESIAN,
    SupportedLanguage.ITALIAN,
    SupportedLanguage.JAPANESE,
    SupportedLanguage.GEORGIAN,
    SupportedLanguage.KAZAKH,
    SupportedLanguage.KOREAN,
    SupportedLanguage.KYRGYZ,
    SupportedLanguage.LITHUANIAN,
    SupportedLanguage.LATVIAN,
    SupportedLanguage.MACEDONIAN,
    SupportedLanguage.MONGOLIAN,
    SupportedLanguage.MALAY,
    SupportedLanguage.DUTCH,
    SupportedLanguage.NORWEGIAN,
    SupportedLanguage.POLISH,
    SupportedLanguage.PORTUGUESE_BRAZIL,
    SupportedLanguage.PORTUGUESE,
    SupportedLanguage.ROMANIAN,
    SupportedLanguage.RUSSIAN,
    SupportedLanguage.SLOVAK,
    SupportedLanguage.SLOVENIAN,
    SupportedLanguage.SOMALI,
    SupportedLanguage.ALBANIAN,
    SupportedLanguage.SERBIAN,
    SupportedLanguage.SWEDISH,
    SupportedLanguage.THAI,
    SupportedLanguage.TURKISH,
    SupportedLanguage.UKRAINIAN,
    SupportedLanguage.UZBEK,
    SupportedLanguage.VIETNAMESE,
    SupportedLanguage.CHINESE_SIMPLIFIED,
    SupportedLanguage.CHINESE_TRADITIONAL,
    SupportedLanguage.CHINESE
)

/**
 * English labels shown in each row and matched by the search box. Lookups use getValue, which
 * throws for a missing key, so every language in the order list and any language passed in as
 * current needs an entry here.
 */
private val WEB_LANGUAGE_LABELS = mapOf(
    SupportedLanguage.ARABIC to "Arabic",
    SupportedLanguage.BULGARIAN to "Bulgarian",
    SupportedLanguage.BENGALI to "Bangla",
    SupportedLanguage.BOSNIAN to "Bosnian",
    SupportedLanguage.CATALAN to "Catalan",
    SupportedLanguage.MONTENEGRIN to "Montenegrin",
    SupportedLanguage.CZECH to "Czech",
    SupportedLanguage.DANISH to "Danish",
    SupportedLanguage.GERMAN to "German",
    SupportedLanguage.GREEK to "Greek",
    SupportedLanguage.ENGLISH to "English",
    SupportedLanguage.SPANISH to "Spanish",
    SupportedLanguage.ESTONIAN to "Estonian",
    SupportedLanguage.PERSIAN to "Persian",
    SupportedLanguage.FINNISH to "Finnish",
    SupportedLanguage.FRENCH to "French",
    SupportedLanguage.HEBREW to "Hebrew",
    SupportedLanguage.HINDI to "Hindi",
    SupportedLanguage.CROATIAN to "Croatian",
    SupportedLanguage.HUNGARIAN to "Hungarian",
    SupportedLanguage.ARMENIAN to "Armenian",
    SupportedLanguage.INDONESIAN to "Indonesian",
    SupportedLanguage.ITALIAN to "Italian",
    SupportedLanguage.JAPANESE to "Japanese",
    SupportedLanguage.GEORGIAN to "Georgian",
    SupportedLanguage.KAZAKH to "Kazakh",
    SupportedLanguage.KOREAN to "Korean",
    SupportedLanguage.KYRGYZ to "Kyrgyz",
    SupportedLanguage.LITHUANIAN to "Lithuanian",
    SupportedLanguage.LATVIAN to "Latvian",
    SupportedLanguage.MACEDONIAN to "Macedonian",
    SupportedLanguage.MONGOLIAN to "Mongolian",
    SupportedLanguage.MALAY to "Malay",
    SupportedLanguage.DUTCH to "Dutch",
    SupportedLanguage.NORWEGIAN to "Norwegian",
    SupportedLanguage.POLISH to "Polish",
    SupportedLanguage.PORTUGUESE_BRAZIL to "Brazilian Portuguese",
    SupportedLanguage.PORTUGUESE to "Portuguese",
    SupportedLanguage.ROMANIAN to "Romanian",
    SupportedLanguage.RUSSIAN to "Russian",
    SupportedLanguage.SLOVAK to "Slovak",
    SupportedLanguage.SLOVENIAN to "Slovenian",
    SupportedLanguage.SOMALI to "Somali",
    SupportedLanguage.ALBANIAN to "Albanian",
    SupportedLanguage.SERBIAN to "Serbian",
    SupportedLanguage.SWEDISH to "Swedish",
    SupportedLanguage.THAI to "Thai",
    SupportedLanguage.TURKISH to "Turkish",
    SupportedLanguage.UKRAINIAN to "Ukrainian",
    SupportedLanguage.UZBEK to "Uzbek",
    SupportedLanguage.VIETNAMESE to "Vietnamese",
    SupportedLanguage.CHINESE_SIMPLIFIED to "Chinese (China)",
    SupportedLanguage.CHINESE_TRADITIONAL to "Chinese (Taiwan)",
    SupportedLanguage.CHINESE to "Chinese"
)

/**
 * Flag codes handed to RemoteFlagView for each row, also read with getValue, so the same coverage
 * rule as the labels applies. CHINESE and CHINESE_SIMPLIFIED share one code, so those two rows
 * show the same flag and differ only by label.
 */
private val WEB_LANGUAGE_FLAG_CODES = mapOf(
    SupportedLanguage.ARABIC to "sa",
    SupportedLanguage.BULGARIAN to "bg",
    SupportedLanguage.BENGALI to "bd",
    SupportedLanguage.BOSNIAN to "ba",
    SupportedLanguage.CATALAN to "es-ct",
    SupportedLanguage.MONTENEGRIN to "me",
    SupportedLanguage.CZECH to "cz",
    SupportedLanguage.DANISH to "dk",
    SupportedLanguage.GERMAN to "de",
    SupportedLanguage.GREEK to "gr",
    SupportedLanguage.ENGLISH to "gb",
    SupportedLanguage.SPANISH to "es",
    SupportedLanguage.ESTONIAN to "ee",
    SupportedLanguage.PERSIAN to "ir",
    SupportedLanguage.FINNISH to "fi",
    SupportedLanguage.FRENCH to "fr",
    SupportedLanguage.HEBREW to "il",
    SupportedLanguage.HINDI to "in",
    SupportedLanguage.CROATIAN to "hr",
    SupportedLanguage.HUNGARIAN to "hu",
    SupportedLanguage.ARMENIAN to "am",
    SupportedLanguage.INDONESIAN to "id",
    SupportedLanguage.ITALIAN to "it",
    SupportedLanguage.JAPANESE to "jp",
    SupportedLanguage.GEORGIAN to "ge",
    SupportedLanguage.KAZAKH to "kz",
    SupportedLanguage.KOREAN to "kr",
    SupportedLanguage.KYRGYZ to "kg",
    SupportedLanguage.LITHUANIAN to "lt",
    SupportedLanguage.LATVIAN to "lv",
    SupportedLanguage.MACEDONIAN to "mk",
    SupportedLanguage.MONGOLIAN to "mn",
    SupportedLanguage.MALAY to "my",
    SupportedLanguage.DUTCH to "nl",
    SupportedLanguage.NORWEGIAN to "no",
    SupportedLanguage.POLISH to "pl",
    SupportedLanguage.PORTUGUESE_BRAZIL to "br",
    SupportedLanguage.PORTUGUESE to "pt",
    SupportedLanguage.ROMANIAN to "ro",
    SupportedLanguage.RUSSIAN to "ru",
    SupportedLanguage.SLOVAK to "sk",
    SupportedLanguage.SLOVENIAN to "si",
    SupportedLanguage.SOMALI to "so",
    SupportedLanguage.ALBANIAN to "al",
    SupportedLanguage.SERBIAN to "rs",
    SupportedLanguage.SWEDISH to "se",
    SupportedLanguage.THAI to "th",
    SupportedLanguage.TURKISH to "tr",
    SupportedLanguage.UKRAINIAN to "ua",
    SupportedLanguage.UZBEK to "uz",
    SupportedLanguage.VIETNAMESE to "vn",
    SupportedLanguage.CHINESE_SIMPLIFIED to "cn",
    SupportedLanguage.CHINESE_TRADITIONAL to "tw",
    SupportedLanguage.CHINESE to "cn"
)

/**
 * currentFeatureIndex only reaches FeatureStepsList. showLanguageSelector gates both the picker
 * and its dismiss overlay. A null onClose hides the close icon entirely.
 */
@Composable
fun StartKYCScreen(
    features: List<FeatureType>,
    currentFeatureIndex: Int,
    showLanguageSelector: Boolean,
    currentLanguage: SupportedLanguage,
    onLanguageSelected: (SupportedLanguage) -> Unit,
    onContinue: () -> Unit,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Kept here rather than inside LanguageSelector so the sibling overlay can read and clear it.
    // It is plain remember, so it survives recomposition but not removal of the screen. If
    // showLanguageSelector turns false while the menu is open, the flag stays true, and the menu
    // comes back open when the selector is shown again.
    var languageSelectorOpen by remember { mutableStateOf(false) }

    ScreenContainer(modifier = modifier) {
        // Children of this Box stack in order: content, then overlay, then selector, then close
        // icon. Later children draw on top and receive taps first, so the selector and close icon
        // stay usable above the overlay.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Title, logo and subtitle
                TitleSection(features)

                // Feature steps - centered vertically, flexible height
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // The weighted parent gets whatever height the title and bottom sections
                    // leave. This column is centred in it when the steps fit and scrolls when they
                    // are taller.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The spacers at both ends keep the first and last steps off the edges of
                        // the scroll area.
                        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

                        FeatureStepsList(
                            features = features,
                            currentIndex = currentFeatureIndex
                        )

                        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
                    }
                }

                // Bottom section (sandbox, button, legal text, footer)
                BottomSection(onContinue = onContinue)
            }

            // Invisible overlay that closes the open language selector on outside taps
            if (showLanguageSelector && languageSelectorOpen) {
                // Full-size tap catcher with no ripple, drawn above the content column. While the
                // menu is open, a tap anywhere on the content, the continue button included, only
                // closes the menu.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember {
                                MutableInteractionSource()
                            },
                            indication = null,
                            onClick = { languageSelectorOpen = false }
                        )
                )
            }

            if (showLanguageSelector) {
                // Pinned to the top-start corner with the same large inset the close icon uses at
                // top-end.
                LanguageSelector(
                    currentLanguage = currentLanguage,
                    isOpen = languageSelectorOpen,
                    onOpenChange = { languageSelectorOpen = it },
                    onLanguageSelected = onLanguageSelected,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(
                            start = DiditDimensions.spacingLG,
                            top = DiditDimensions.spacingLG
                        )
                )
            }

            if (onClose != null) {
                // Modifier order matters here. The outer padding places the icon, size makes a
                // 32dp touch target, clickable covers all of it, and the inner 6dp padding shrinks
                // the drawn glyph to 20dp (32 - 2*6).
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.common_close),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(
                            top = DiditDimensions.spacingLG,
                            end = DiditDimensions.spacingLG
                        )
                        .size(32.dp)
                        .clickable(onClick = onClose)
                        .padding(6.dp),
                    tint = ThemeManager.primary
                )
            }
        }
    }
}

/**
 * Stateless: isOpen comes from the caller and every toggle goes back through onOpenChange. The
 * dropdown is laid out inline in this column below the pill, not in a popup, so it draws over the
 * screen only because the parent Box stacks it last.
 */
@Composable
private fun LanguageSelector(
    currentLanguage: SupportedLanguage,
    isOpen: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onLanguageSelected: (SupportedLanguage) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Surface(
            shape = CircleShape,
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE5E7EB))
        ) {
            // clickable comes before padding, so the whole pill, padding included, toggles the
            // menu.
            Row(
                modifier = Modifier
                    .clickable(
                        onClick = { onOpenChange(!isOpen) }
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_globe),
                    contentDescription = stringResource(R.string.common_language_label),
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF4B5563)
                )
                // The chevron turns 180 degrees while open so it points up.
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (isOpen) 180f else 0f),
                    tint = Color(0xFF4B5563)
                )
            }
        }

        // The dropdown is composed only while open, so its remembered search text and focus
        // request start fresh each time the menu opens.
        if (isOpen) {
            Spacer(modifier = Modifier.height(4.dp))
            // The menu closes before anything else. Re-picking the current language just closes it
            // without calling onLanguageSelected.
            LanguageDropdown(
                currentLanguage = currentLanguage,
                onLanguageSelected = { language ->
                    onOpenChange(false)
                    if (language != currentLanguage) {
                        onLanguageSelected(language)
                    }
                }
            )
        }
    }
}

/**
 * Shows a search field over a filtered, scrollable list of languages. Selection goes straight to
 * the callback; closing the menu is left to LanguageSelector.
 */
@Composable
private fun LanguageDropdown(
    currentLanguage: SupportedLanguage,
    onLanguageSelected: (SupportedLanguage) -> Unit
) {
    var searchQuery by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Current language first, then the rest in web order
    val orderedLanguages = remember(currentLanguage) {
        listOf(currentLanguage) + WEB_LANGUAGE_ORDER.filterNot { it == currentLanguage }
    }
    // Re-filtered on every recomposition with a case-insensitive substring match on the English
    // label. An empty query matches every row, since contains("") is true. With GERMAN current and
    // "port" typed, only Brazilian Portuguese and then Portuguese remain, in that order.
    val visibleLanguages = orderedLanguages.filter { language ->
        val label = WEB_LANGUAGE_LABELS.getValue(language)
        label.contains(searchQuery, ignoreCase = true)
    }

    // Runs once each time the dropdown enters composition. Running after composition means the
    // focusRequester modifier is already attached to the text field, and the field takes focus at
    // once.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Fixed 192dp width. The shadow uses the same 12dp rounded shape as the Surface so its outline
    // follows the corners.
    Surface(
        modifier = Modifier
            .width(192.dp)
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE5E7EB))
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(8.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF9FAFB), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF9CA3AF)
                    )
                    // weight(1f) lets the field take the row width left over after the search
                    // icon.
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        textStyle = TextStyle(
                            color = Color(0xFF111827),
                            fontSize = 14.sp
                        ),
                        singleLine = true,
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder is drawn only while the query is empty, in the
                                // same Box as the real field so the two overlap.
                                if (searchQuery.isEmpty()) {
                                    Text(
                                        text = "Search",
                                        color = Color(0xFF9CA3AF),
                                        fontSize = 14.sp
                                    )
                                }
                                // The decoration box must call inner() for the editable text to
                                // appear.
                                inner()
                            }
                        }
                    )
                }
            }

            // 1dp divider between the search area and the results.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFF3F4F6))
            )

            // With no matches, a single centred message replaces the list.
            if (visibleLanguages.isEmpty()) {
                Text(
                    text = WEB_PLACEHOLDER_NO_RESULTS,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color(0xFF6B7280),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            } else {
                // Caps the list at 240dp. Once more rows match than fit, the list scrolls instead
                // of growing.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp),
                    contentPadding = PaddingValues(vertical = 4.dp)
                ) {
                    // Keys are the enum values themselves. They are unique because the order list
                    // holds no repeats and the current language is removed from its usual slot.
                    // Duplicate keys would make the LazyColumn throw, and stable keys keep row
                    // identity while the filter changes.
                    items(visibleLanguages, key = { it }) { language ->
                        LanguageRow(
                            language = language,
                            isCurrent = language == currentLanguage,
                            onClick = { onLanguageSelected(language) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The current language gets a 3% black tint. Background comes before clickable, so the press
 * ripple draws over the tint.
 */
@Composable
private fun LanguageRow(
    language: SupportedLanguage,
    isCurrent: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isCurrent) Color.Black.copy(alpha = 0.03f) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag code is looked up with getValue, so a language missing from the flag map fails
        // here.
        RemoteFlagView(
            countryCode = WEB_LANGUAGE_FLAG_CODES.getValue(language),
            size = 16.dp,
            true
        )
        Text(
            text = WEB_LANGUAGE_LABELS.getValue(language),
            color = Color.Black,
            fontSize = 14.sp
        )
    }
}

/**
 * Any KYB-related feature in the list switches the session to KYB copy. The title choice comes
 * from CopyOverrides, given whether a "start_title" override is active, the theme's app name and
 * that KYB flag.
 */
@Composable
private fun TitleSection(features: List<FeatureType>) {
    val hasKyb = features.any { it.isKybRelated }
    val titleSelection = CopyOverrides.resolveStartTitleSelection(
        hasOverride = CopyOverrides.active.containsKey("start_title"),
        appName = ThemeManager.appName,
        isKybSession = hasKyb
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(top = DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // App logo
        AppLogo(height = DiditDimensions.logoHeightLarge)

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Title
        val title = when (titleSelection) {
            // Override and Standard both read the start_title resource. Only Whitelabel passes an
            // app name into its format string, and Kyb has its own resource.
            CopyOverrides.StartTitleSelection.Override,
            CopyOverrides.StartTitleSelection.Standard -> stringResource(R.string.start_title)

            is CopyOverrides.StartTitleSelection.Whitelabel -> stringResource(
                R.string.start_title_whitelabel,
                titleSelection.appName
            )

            CopyOverrides.StartTitleSelection.Kyb -> stringResource(R.string.start_title_kyb)
        }
        Text(
            text = title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
            style = DiditTypography.title
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Subtitle
        val subtitle = if (hasKyb) {
            // The subtitle follows hasKyb directly, not titleSelection, so an overridden or
            // white-label title can still sit above the KYB subtitle.
            stringResource(R.string.start_subtitle_kyb)
        } else {
            stringResource(R.string.start_subtitle)
        }
        Text(
            text = subtitle,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            style = DiditTypography.body
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Estimated time badge
        EstimatedTimeBadge(features = features)
    }
}

/**
 * Stacks the sandbox section, continue button, legal text and footer with one even gap between
 * each.
 */
@Composable
private fun BottomSection(onContinue: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        // Shown first so it sits above the continue button.
        SandboxScenarioSection()

        // Continue button
        PrimaryButton(
            text = stringResource(R.string.start_continue),
            onClick = {
                EventService.buttonClicked(
                    component = SessionEventComponent.PRIMARY_BUTTON,
                    step = SessionEventStep.START_KYC,
                    buttonText = "Continue"
                )
                onContinue()
            }
        )

        // The legal text sits between the button and the footer, and tapping a link opens the
        // browser without leaving this screen's state.
        StartLegalConsentText()

        // Footer
        PoweredByView()
    }
}

/**
 * Default privacy link, used only when ThemeManager.privacyPolicyUrl is null.
 */
private const val WEB_PRIVACY_POLICY_URL = "https://verify.example/terms/verification-privacy-notice"
/**
 * Terms link, used as is; unlike the privacy link, the theme cannot change it.
 */
private const val WEB_TERMS_URL = "https://verify.example/terms/identity-verification"
/**
 * Shown in the dropdown when the search matches no label.
 */
private const val WEB_PLACEHOLDER_NO_RESULTS = "No results"

/**
 * Builds one annotated sentence: prefix, terms link, middle text naming the app, privacy link,
 * suffix. Plain parts use the surface1 color and the two links use button1. Each link is tagged
 * "url" with its target, and a tap opens whichever tagged span holds the tapped character.
 */
@Composable
private fun StartLegalConsentText() {
    // Read during composition because the click handler runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    val privacyUrl = ThemeManager.privacyPolicyUrl ?: WEB_PRIVACY_POLICY_URL
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = ThemeManager.surface1)) {
            append(stringResource(R.string.start_legal_prefix))
            append(" ")
        }
        // The push/pop pair brackets only the link text, so the annotation covers exactly the
        // characters styled as the link.
        pushStringAnnotation(tag = "url", annotation = WEB_TERMS_URL)
        withStyle(SpanStyle(color = ThemeManager.button1)) {
            append(stringResource(R.string.start_legal_terms_link))
        }
        pop()
        withStyle(SpanStyle(color = ThemeManager.surface1)) {
            // The app name fills the middle string's format argument; when the theme has none, a
            // fixed name is used instead.
            append(stringResource(R.string.start_legal_middle, ThemeManager.appName ?: "ExampleApp"))
            append(" ")
        }
        pushStringAnnotation(tag = "url", annotation = privacyUrl)
        withStyle(SpanStyle(color = ThemeManager.button1)) {
            append(stringResource(R.string.start_legal_privacy_link))
        }
        pop()
        withStyle(SpanStyle(color = ThemeManager.surface1)) {
            append(" ")
            append(stringResource(R.string.start_legal_suffix))
        }
    }

    // offset is the tapped character index. Querying the range [offset, offset] returns the "url"
    // annotation covering that character, if any. Taps on plain text find none and do nothing; a
    // hit opens its URL with ACTION_VIEW.
    ClickableText(
        modifier = Modifier.fillMaxWidth(),
        text = annotated,
        style = DiditTypography.smallCaption.copy(
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        ),
        onClick = { offset ->
            annotated.getStringAnnotations(
                tag = "url",
                start = offset,
                end = offset
            ).firstOrNull()?.let { annotation ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
            }
        }
    )
}
