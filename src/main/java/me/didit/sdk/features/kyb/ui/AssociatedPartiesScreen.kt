/*
 * Renders a KYB waiting screen that reads the pending key people from the coordinator's session
 * step data and splits them into beneficial owners, shareholders and representatives. Each
 * non-empty group is shown as a labelled list, and a single empty card replaces all groups when
 * there is nothing to show. AssociatedPartiesScreen builds the header with a hand-drawn icon and
 * hands each group to PartyGroupSection. PartyGroupSection renders one PendingPartyRow per party
 * and wires its copy action to copyToClipboard, which puts that party's verification link on the
 * clipboard and confirms it with a toast.
 */
package me.didit.sdk.features.kyb.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.PendingPartyRow
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Roles are compared after lowercase(), so "UBO" or "Ubo" also match these lowercase entries.
 */
private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")

/**
 * KYB Associated Parties waiting screen — lists the key people whose verification is still pending,
 * grouped into beneficial owners, shareholders and representatives.
 *
 * @param coordinator  The shared KYB coordinator — used to read session step data.
 * @param currentStep  Index of this screen in the step list.
 * @param totalSteps   Total number of screens in the session.
 */
@Composable
fun AssociatedPartiesScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The unkeyed remember reads sessionStepData once, on first composition, so later changes to
    // that coordinator field are not picked up while this screen stays composed.
    val stepData = remember { coordinator.sessionStepData }
    // Missing step data or a missing list both become an empty list, which leads to the empty card
    // below.
    val pending: List<KeyPeoplePending> = stepData?.keyPeoplePending ?: emptyList()

    // A null role gives null, and null is not in UBO_ROLES, so parties without a role are never
    // counted as owners.
    val ubos = remember(pending) { pending.filter { it.role?.lowercase() in UBO_ROLES } }
    // Any party whose entityType is exactly "company" (case-sensitive) lands here whatever its
    // role. A company with role "ubo" therefore appears both here and under owners.
    val shareholders = remember(pending) {
        pending.filter { it.role?.lowercase() in SHAREHOLDER_ROLES || it.entityType == "company" }
    }
    // Representatives are everything the two groups above did not take. A person with a null or
    // unknown role, such as "director", ends up here.
    val representatives = remember(pending) {
        pending.filter {
            it.role?.lowercase() !in UBO_ROLES &&
                it.role?.lowercase() !in SHAREHOLDER_ROLES &&
                it.entityType != "company"
        }
    }
    // Every party falls into at least one group, because representatives take the remainder. So
    // hasAny is false only when pending is empty.
    val hasAny = ubos.isNotEmpty() || shareholders.isNotEmpty() || representatives.isNotEmpty()

    ScreenContainer(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives this scrolling column the height left over after PoweredByView, so the
        // footer stays below the scrolled content.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // fillMaxWidth followed by widthIn(max = 448.dp) caps the content at 448dp on wide
            // screens. The outer column's centre alignment then centres this capped block.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 448.dp)
                    .padding(horizontal = DiditDimensions.spacingXL),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Header ────────────────────────────────────────────────────
                Spacer(Modifier.height(DiditDimensions.spacingXXL))
                AwaitingUsersIcon()
                Spacer(Modifier.height(DiditDimensions.spacingLG))
                Text(
                    text = stringResource(R.string.kyb_parties_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.kyb_parties_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                // ── Parties card ──────────────────────────────────────────────
                Spacer(Modifier.height(DiditDimensions.spacingXL))

                // The empty card appears only when no party was received at all.
                if (!hasAny) {
                    EmptyPartiesCard()
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Sections always appear in the order owners, shareholders,
                        // representatives. The context is passed down so rows can reach the
                        // clipboard and show a toast.
                        if (ubos.isNotEmpty()) PartyGroupSection(stringResource(R.string.kyb_parties_beneficial_owners), ubos, context)
                        if (shareholders.isNotEmpty()) PartyGroupSection(stringResource(R.string.kyb_parties_shareholders), shareholders, context)
                        if (representatives.isNotEmpty()) PartyGroupSection(stringResource(R.string.kyb_parties_representatives), representatives, context)
                    }
                }

                // ── Auto-advance note ─────────────────────────────────────────
                Spacer(Modifier.height(DiditDimensions.spacingLG))
                Text(
                    text = stringResource(R.string.kyb_parties_auto_advance_note),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.surface1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(bottom = DiditDimensions.spacingLG),
                )
            }
        }

        PoweredByView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingMD, bottom = DiditDimensions.spacingLG),
        )
    }
}

// ── Private composables ───────────────────────────────────────────────────────

@Composable
private fun AwaitingUsersIcon() {
    // User silhouette with a checkmark badge
    Box(modifier = Modifier.size(60.dp)) {
        // The 56dp canvas sits in a 60dp box so that the 20dp badge, aligned bottom-end, overlaps
        // the figure's lower-right corner.
        Canvas(modifier = Modifier.size(56.dp)) {
            // A single round-capped 2.5dp stroke is shared by the head and the body so both
            // outlines match.
            val strokeStyle = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
            // Head circle
            drawCircle(
                color = ThemeManager.pillText,
                radius = 10.dp.toPx(),
                center = Offset(28.dp.toPx(), 22.dp.toPx()),
                style = strokeStyle,
            )
            // Body arc
            drawArc(
                color = ThemeManager.pillText,
                startAngle = 205f,
                sweepAngle = 130f,
                useCenter = false,
                topLeft = Offset(10.dp.toPx(), 32.dp.toPx()),
                size = Size(36.dp.toPx(), 32.dp.toPx()),
                style = strokeStyle,
            )
        }
        // Checkmark badge in bottom-right
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(20.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            // The checkmark path goes from (2.5, 6) down to (5, 8.5) and then up to (9.5, 3.5),
            // all inside the 12dp canvas.
            Canvas(modifier = Modifier.size(12.dp)) {
                val strokeStyle = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
                val path = Path().apply {
                    moveTo(2.5.dp.toPx(), 6.dp.toPx())
                    lineTo(5.dp.toPx(), 8.5.dp.toPx())
                    lineTo(9.5.dp.toPx(), 3.5.dp.toPx())
                }
                drawPath(path = path, color = ThemeManager.buttonText1, style = strokeStyle)
            }
        }
    }
}

@Composable
private fun EmptyPartiesCard() {
    // clip comes before background so the fill takes the rounded shape. The border reuses the same
    // radius and draws surface1 at 10% alpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .background(ThemeManager.background)
            .border(
                width = 1.dp,
                color = ThemeManager.surface1.copy(alpha = 0.10f),
                shape = RoundedCornerShape(ThemeManager.radiusPanel),
            )
            .padding(DiditDimensions.spacingLG),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.kyb_parties_no_parties),
            fontSize = 14.sp,
            color = ThemeManager.surface1,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows one group: an uppercased caption followed by a row per party, spaced by spacingSM.
 */
@Composable
private fun PartyGroupSection(
    label: String,
    parties: List<KeyPeoplePending>,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label.uppercase(),
            style = DiditTypography.smallCaption.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.5.sp,
            ),
            color = ThemeManager.surface1.copy(alpha = 0.6f),
            modifier = Modifier.padding(start = 4.dp),
        )
        // Rows have no key, so they are matched to parties by their position in the list.
        for (party in parties) {
            PendingPartyRow(
                party = party,
                onCopyLink = {
                    val url = party.verificationLink ?: return@PendingPartyRow
                    copyToClipboard(context, url)
                },
            )
        }
    }
}

/**
 * Copies text to the system clipboard and then shows a short toast confirming the copy.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "Verification Link" is only the clip's description; the copied content is the link itself.
    clipboard.setPrimaryClip(ClipData.newPlainText("Verification Link", text))
    // The toast comes after setPrimaryClip and uses the same context, so it shows only once the
    // clip has been set.
    Toast.makeText(
        context,
        context.getString(R.string.kyb_parties_link_copied),
        Toast.LENGTH_SHORT,
    ).show()
}
