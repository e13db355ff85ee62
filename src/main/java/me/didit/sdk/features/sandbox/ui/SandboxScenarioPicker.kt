/*
 * Renders the sandbox scenario picker: a button that shows the currently armed scenario, and a
 * bottom sheet for choosing a new one. The button's section appears only in sandbox sessions, and
 * tapping it opens the sheet. The sheet first offers three outcomes. "Verified" arms the approve
 * scenario at once, while the other two switch to a trigger list of catalog scenarios filtered by
 * status and by the session's features. Arming runs in a coroutine through armAndClose. On success
 * the slug is passed back up and the sheet closes; on failure an error banner offers to retry the
 * same slug or dismiss.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.sandbox.SandboxCatalogRepository
import me.didit.sdk.features.sandbox.SandboxFeatureGroups
import me.didit.sdk.features.sandbox.SandboxRepository
import me.didit.sdk.features.sandbox.SandboxScenario
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Compared for exact equality with each scenario's defaultStatus, so these must match the
 * catalog's status strings verbatim.
 */
private const val STATUS_IN_REVIEW = "In Review"
private const val STATUS_DECLINED = "Declined"
/**
 * Armed directly by the "Verified" row and always filtered out of the trigger list, so it can only
 * be reached through that row.
 */
private const val SCENARIO_APPROVE = "approve"

/**
 * The sandbox scenario picker section. Renders nothing unless the current session
 * is a sandbox session. The armed scenario starts from the session's
 * `sandboxScenario` and is updated once the picker sheet reports a successful arming.
 *
 * Once a scenario is armed the button shows the scenario's title (or its slug when
 * the catalog has no entry for it) on the left and a "Change" label on the right.
 */
@Composable
fun SandboxScenarioSection(modifier: Modifier = Modifier) {
    // Nothing is composed when there is no session step data or the session is not a sandbox
    // session.
    val data = DiditSdk.getSessionStepData() ?: return
    if (!data.isSandbox) return

    // Seeded once from the session's scenario. Because remember has no key, later changes to
    // sandboxScenario do not reseed it while this section stays in composition; only onArmed
    // updates it afterwards.
    val armed = remember { mutableStateOf<String?>(data.sandboxScenario) }
    var showSheet by remember { mutableStateOf(false) }
    // The value is null until the catalog loads, which is why the title lookup below falls back to
    // the raw slug.
    val scenarios by SandboxCatalogRepository.scenarios.collectAsState()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title resolution: an armed slug with a catalog entry shows that entry's title. A slug
        // the catalog lacks, or any slug while the catalog is still null, shows the slug itself,
        // for example "approve". No armed slug shows the "choose" string.
        SandboxPickerButton(
            isArmed = armed.value != null,
            titleText = armed.value?.let { slug ->
                scenarios?.firstOrNull { it.slug == slug }?.title ?: slug
            } ?: stringResource(id = R.string.sandbox_picker_choose),
            onClick = { showSheet = true }
        )
    }

    // The sheet is in composition only while showSheet is true, so its remembered state (view,
    // chosen outcome, error) starts fresh each time it opens.
    if (showSheet) {
        SandboxScenarioPickerSheet(
            sessionFeatures = data.features,
            onArmed = { slug ->
                armed.value = slug
                showSheet = false
            },
            onDismiss = { showSheet = false }
        )
    }
}

/**
 * Renders the sandbox picker's CTA. Before arming it shows only [titleText];
 * once a scenario is armed it shows the scenario title on the left and a bold
 * "Change" label on the right. Tapping the button invokes [onClick].
 */
@Composable
private fun SandboxPickerButton(
    isArmed: Boolean,
    titleText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both states share one button. Only the content changes: a title plus "Change" row when
    // armed, a single label otherwise.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight),
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeManager.button2,
            contentColor = ThemeManager.buttonText2
        )
    ) {
        if (isArmed) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight with fill = false lets a long title shrink and ellipsize while the
                // "Change" label keeps its full width.
                Text(
                    text = titleText,
                    style = DiditTypography.button,
                    modifier = Modifier.weight(1f, fill = false),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(id = R.string.sandbox_picker_change),
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Bold),
                )
            }
        } else {
            Text(text = titleText, style = DiditTypography.button)
        }
    }
}

/**
 * Two-step bottom sheet, choosing an outcome and then a trigger. It owns the arming state:
 * isArming disables every row and the header button and blocks dismissal, armError shows the
 * banner, and pendingSlug feeds Retry. These setters are handed to armAndClose as lambdas, because
 * that function is not composable and cannot own state.
 */
@Composable
private fun SandboxScenarioPickerSheet(
    sessionFeatures: List<String>,
    onArmed: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Every opening starts on the outcome step.
    var view by remember { mutableStateOf(SandboxPickerView.OUTCOME) }
    // Null until "Needs review" or "Declined" is tapped. It is then one of the two status
    // constants and drives the trigger filter.
    var selectedOutcomeStatus by remember { mutableStateOf<String?>(null) }
    var isArming by remember { mutableStateOf(false) }
    // Set when arming fails; the pending slug is kept so "Retry" can arm
    // the same scenario again.
    var armError by remember { mutableStateOf(false) }
    var pendingSlug by remember { mutableStateOf<String?>(null) }

    val scenarios by SandboxCatalogRepository.scenarios.collectAsState()

    // Loads the scenario catalog if it has not been loaded yet.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the sheet enters composition, not on every
        // recomposition.
        SandboxCatalogRepository.ensureLoaded()
    }

    // Risk group ids are recomputed only when the session's feature list changes.
    val relevantGroups = remember(sessionFeatures) {
        SandboxFeatureGroups.getRelevantRiskGroupIds(sessionFeatures)
    }

    // Scenarios of the chosen outcome that are in scope for this session's
    // features; the approve scenario is never offered as a trigger.
    val triggerScenarios = remember(scenarios, selectedOutcomeStatus, relevantGroups) {
        // Copied into a local because a delegated var cannot be smart-cast to non-null.
        val outcome = selectedOutcomeStatus
        if (outcome == null) {
            emptyList()
        } else {
            (scenarios ?: emptyList()).filter { scenario ->
                scenario.defaultStatus == outcome &&
                    scenario.slug != SCENARIO_APPROVE &&
                    SandboxFeatureGroups.isScenarioInScope(scenario, relevantGroups)
            }
        }
    }

    val barTitle = when (view) {
        SandboxPickerView.TRIGGER -> stringResource(id = R.string.sandbox_picker_trigger_title)
        SandboxPickerView.OUTCOME -> stringResource(id = R.string.sandbox_picker_outcome_title)
    }

    // The sheet cannot be dismissed while a scenario is being armed.
    val dismissGuarded = remember(onDismiss) {
        { if (!isArming) onDismiss() }
    }

    SdkBottomSheet(
        onDismiss = dismissGuarded,
        containerColor = ThemeManager.background,
        maxHeightFraction = 0.75f
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // The header button uses the unguarded onDismiss for close, but its enabled flag is
            // tied to !isArming, so neither back nor close fires while arming. Going back also
            // clears any arm error.
            SandboxPickerHeader(
                title = barTitle,
                showBack = view == SandboxPickerView.TRIGGER,
                enabled = !isArming,
                onBack = remember { { view = SandboxPickerView.OUTCOME; armError = false } },
                onClose = onDismiss
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                when (view) {
                    // "Verified" skips the trigger step and arms the approve scenario straight
                    // away.
                    SandboxPickerView.OUTCOME -> SandboxOutcomeView(
                        isArming = isArming,
                        onSelectVerified = {
                            armAndClose(scope, SCENARIO_APPROVE, { isArming = it }, { pendingSlug = it }, { armError = it }, onArmed)
                        },
                        onSelectOutcome = remember { { status: String ->
                            selectedOutcomeStatus = status
                            // Choosing an outcome moves to the trigger list and hides any error
                            // left from a previous attempt.
                            view = SandboxPickerView.TRIGGER
                            armError = false
                        } }
                    )
                    // With an empty list, which also happens while the catalog is still null, this
                    // view shows its empty message instead of rows.
                    SandboxPickerView.TRIGGER -> SandboxTriggerView(
                        scenarios = triggerScenarios,
                        isArming = isArming,
                        onSelectScenario = { slug ->
                            armAndClose(scope, slug, { isArming = it }, { pendingSlug = it }, { armError = it }, onArmed)
                        }
                    )
                }
            }
            // The banner never shows during an attempt: armAndClose clears the error before it
            // starts and sets it again only after arming has finished.
            if (armError) {
                SandboxArmErrorBanner(
                    onRetry = remember { {
                        // pendingSlug is set by every armAndClose call, so it is non-null whenever
                        // an error exists. The null check only satisfies the type.
                        val slug = pendingSlug
                        if (slug != null) armAndClose(scope, slug, { isArming = it }, { pendingSlug = it }, { armError = it }, onArmed)
                    } },
                    onStartWithout = onDismiss
                )
            }
        }
    }
}

/**
 * Remembers [slug] as the pending scenario, clears the error and marks arming
 * as in progress, then arms the scenario. On success [onSuccess] is called with
 * the slug; on failure the error banner is shown.
 */
private fun armAndClose(
    scope: CoroutineScope,
    slug: String,
    setArming: (Boolean) -> Unit,
    setPendingSlug: (String?) -> Unit,
    setError: (Boolean) -> Unit,
    onSuccess: (String) -> Unit
) {
    // The order matters. The slug is recorded before launching so Retry can reuse it, the error is
    // cleared so the banner hides, and isArming is raised so rows and dismissal lock until the
    // result arrives.
    setPendingSlug(slug)
    setError(false)
    setArming(true)
    // The coroutine runs in the sheet's remembered scope, so it is cancelled if the sheet leaves
    // composition before armScenario returns.
    scope.launch {
        val ok = SandboxRepository.armScenario(slug)
        // Arming is reset before either outcome. On success onSuccess (onArmed) records the slug
        // and closes the sheet; on failure the error banner appears with the rows usable again.
        setArming(false)
        if (ok) onSuccess(slug) else setError(true)
    }
}

/**
 * Header with a drag handle, a single 32dp circular button on the left that shows back on the
 * trigger step and close on the outcome step, and a centred title.
 */
@Composable
private fun SandboxPickerHeader(
    title: String,
    showBack: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // Decorative drag handle, 36 by 5 dp with fully rounded ends.
            Box(
                modifier = Modifier
                    .size(width = 36.dp, height = 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFCFCFCF))
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 24.dp)
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.surface2)
                    .clickable(enabled = enabled, onClick = if (showBack) onBack else onClose),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (showBack) Icons.AutoMirrored.Filled.ArrowBack else Icons.Default.Close,
                    contentDescription = if (showBack) {
                        stringResource(id = R.string.sandbox_picker_back)
                    } else {
                        stringResource(id = R.string.sandbox_picker_close)
                    },
                    modifier = Modifier.size(16.dp),
                    tint = ThemeManager.pillText
                )
            }
            // The 40dp horizontal padding keeps the centred title clear of the 32dp button on
            // either side before it ellipsizes.
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 40.dp),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Empty 32dp box mirroring the left button so the header's layout stays symmetric.
            Spacer(modifier = Modifier.align(Alignment.CenterEnd).size(32.dp))
        }
    }
}

/**
 * Shared tappable row used by both steps. The coloured dot appears only when dotColor is given,
 * and the description only when it is non-empty.
 */
@Composable
private fun SandboxPickerRow(
    enabled: Boolean,
    title: String,
    description: String?,
    onClick: () -> Unit,
    dotColor: Color? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DiditDimensions.radiusPanel))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (dotColor != null) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(dotColor)
            )
        }
        // weight(1f) makes the text column take all width left after the dot and the spacing.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null or empty description leaves the row with just the one-line title.
            if (!description.isNullOrEmpty()) {
                Text(
                    text = description,
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.secondary.copy(alpha = 0.6f),
                    maxLines = 2,
                    softWrap = true,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * First step of the sheet: three fixed outcome rows, all disabled while a scenario is being armed.
 * "Verified" arms directly, and the other two pass their status constant up so the trigger list
 * can filter on it.
 */
@Composable
private fun SandboxOutcomeView(
    isArming: Boolean,
    onSelectVerified: () -> Unit,
    onSelectOutcome: (String) -> Unit
) {
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = DiditDimensions.spacingXXL)
    ) {
        SandboxPickerRow(
            enabled = !isArming,
            title = stringResource(id = R.string.sandbox_picker_outcome_verified),
            description = stringResource(id = R.string.sandbox_picker_outcome_verified_description),
            dotColor = DiditColors.success,
            onClick = onSelectVerified
        )
        SandboxPickerRow(
            enabled = !isArming,
            title = stringResource(id = R.string.sandbox_picker_outcome_needs_review),
            description = stringResource(id = R.string.sandbox_picker_outcome_needs_review_description),
            dotColor = DiditColors.warning,
            onClick = remember(onSelectOutcome) { { onSelectOutcome(STATUS_IN_REVIEW) } }
        )
        SandboxPickerRow(
            enabled = !isArming,
            title = stringResource(id = R.string.sandbox_picker_outcome_declined),
            description = stringResource(id = R.string.sandbox_picker_outcome_declined_description),
            dotColor = DiditColors.error,
            onClick = remember(onSelectOutcome) { { onSelectOutcome(STATUS_DECLINED) } }
        )
    }
}

/**
 * Second step of the sheet: a caption, then either an empty-state message or one scrollable row
 * per in-scope scenario. Tapping a row arms that scenario's slug.
 */
@Composable
private fun SandboxTriggerView(
    scenarios: List<SandboxScenario>,
    isArming: Boolean,
    onSelectScenario: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.sandbox_picker_trigger_caption),
            style = DiditTypography.smallCaption,
            color = ThemeManager.secondary,
            modifier = Modifier.padding(
                horizontal = DiditDimensions.spacingXXL,
                vertical = DiditDimensions.spacingSM
            )
        )
        if (scenarios.isEmpty()) {
            Text(
                text = stringResource(id = R.string.sandbox_picker_trigger_empty),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                modifier = Modifier.padding(
                    horizontal = DiditDimensions.spacingXXL,
                    vertical = DiditDimensions.spacingMD
                )
            )
        } else {
            // Only the list scrolls; the caption above it stays fixed because this inner column
            // takes the remaining height through weight.
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = DiditDimensions.spacingXXL),
                horizontalAlignment = Alignment.Start
            ) {
                scenarios.forEach { scenario ->
                    SandboxPickerRow(
                        enabled = !isArming,
                        title = scenario.title,
                        description = scenario.description,
                        onClick = { onSelectScenario(scenario.slug) }
                    )
                }
            }
        }
    }
}

/**
 * Shown below the sheet's content after a failed arm. Retry re-arms the pending slug, and the
 * second button closes the sheet without arming anything.
 */
@Composable
private fun SandboxArmErrorBanner(
    onRetry: () -> Unit,
    onStartWithout: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingXXL, vertical = DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
                .padding(DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = stringResource(id = R.string.sandbox_picker_arm_error),
                style = DiditTypography.smallCaption,
                color = DiditColors.error,
                modifier = Modifier.weight(1f)
            )
            // Retry is not disabled here, but the banner is hidden as soon as a retry starts
            // because armAndClose clears the error first.
            TextButton(onClick = onRetry) {
                Text(text = stringResource(id = R.string.sandbox_picker_retry))
            }
        }
        TextButton(onClick = onStartWithout) {
            Text(text = stringResource(id = R.string.sandbox_picker_start_without))
        }
    }
}
