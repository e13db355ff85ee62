/*
 * Builds the key-people step of a business verification flow. Parties are grouped into UBO,
 * shareholder and representative sections, and the finished list is submitted through the
 * coordinator. Session data or a KYB check from the coordinator is turned into one flat list,
 * keyPeople, with the prefilled parties taking priority. That list is then trimmed to the roles
 * the session enables. Each section is a derived view of keyPeople, filtered by its membership
 * rule and by removedSectionsById. Both structures are keyed by localId and are shared by the
 * editor sheet, handleRemove and the Continue button, which validates every entry before
 * submitting.
 */
package me.didit.sdk.features.kyb.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.KeyPersonCard
import me.didit.sdk.features.kyb.components.KeyPersonEditor
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybBeneficialOwner
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.isRoleEnabled
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.UUID

private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")
/**
 * Roles are lowercased before the check, so "UBO" and "ubo" both match, and a null role never
 * counts as a UBO.
 */
private fun isUbo(p: KybKeyPersonInput) =
    p.role?.lowercase() in UBO_ROLES
// Company parties are always listed as shareholders.
private fun isShareholder(p: KybKeyPersonInput) =
    p.entityType == "company" || p.role?.lowercase() in SHAREHOLDER_ROLES
/**
 * A party is a representative only when it is neither a UBO nor a shareholder, so a person's
 * single role places them in exactly one section.
 */
private fun isRepresentative(p: KybKeyPersonInput) =
    !isUbo(p) && !isShareholder(p)

/**
 * A company whose role is "ubo" passes both the UBO and SHAREHOLDER checks, so it appears in two
 * sections at once. handleRemove and removedSectionsById exist to deal with that overlap.
 */
private fun partyBelongsToSection(party: KybKeyPersonInput, section: PartySection): Boolean =
    when (section) {
        PartySection.UBO -> isUbo(party)
        PartySection.SHAREHOLDER -> isShareholder(party)
        PartySection.REPRESENTATIVE -> isRepresentative(party)
    }
/**
 * Any role other than "ubo" or "shareholder", including null, counts as enabled because
 * representative roles have no switch. For example, "Director" returns true even when both flags
 * are false.
 */
private fun roleSectionEnabled(role: String?, uboEnabled: Boolean, shareholderEnabled: Boolean): Boolean =
    when (role?.lowercase()) {
        "ubo" -> uboEnabled
        "shareholder" -> shareholderEnabled
        else -> true
    }

/**
 * Fixed section order that handleRemove walks when it looks for the other sections still showing a
 * party.
 */
private val PARTY_SECTIONS = listOf(PartySection.UBO, PartySection.SHAREHOLDER, PartySection.REPRESENTATIVE)

/**
 * The REPRESENTATIVE default is "director", which roleSectionEnabled always treats as enabled, so
 * the representative section is enabled in every configuration.
 */
private fun sectionIsEnabled(section: PartySection, uboEnabled: Boolean, shareholderEnabled: Boolean) =
    roleSectionEnabled(SECTION_DEFAULT_ROLE[section], uboEnabled, shareholderEnabled)

/**
 * Role given to a party when it is cloned into a section through the quick-add chips.
 */
private val SECTION_DEFAULT_ROLE = mapOf(
    PartySection.UBO to "ubo",
    PartySection.SHAREHOLDER to "shareholder",
    PartySection.REPRESENTATIVE to "director",
)

/**
 * Each raw role is normalised through coerceRoleForPerson, and the first one whose section is
 * enabled wins; otherwise the first normalised role is used. An empty list becomes ["director"].
 * For example, ["beneficiary","trustee"] with UBO disabled normalises to ["ubo","director"] and
 * returns "director".
 */
private fun selectPersonRole(rawRoles: List<String>, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    val normalized = rawRoles.map { coerceRoleForPerson(it) }.ifEmpty { listOf(coerceRoleForPerson(null)) }
    return normalized.firstOrNull { roleSectionEnabled(it, uboEnabled, shareholderEnabled) }
        ?: normalized.first()
}

/**
 * For companies, a list without "shareholder", including an empty one, gives "ubo". If both roles
 * are present, "ubo" is chosen only when shareholders are disabled and UBOs are enabled. For
 * example, ["ubo","shareholder"] with both enabled gives "shareholder". The matching here is
 * case-sensitive.
 */
private fun companyRoleFromRoles(roles: List<String>, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    if (!roles.contains("shareholder")) return "ubo"
    if (roles.contains("ubo") && !shareholderEnabled && uboEnabled) return "ubo"
    return "shareholder"
}

/**
 * The key leaves out role and localId, so copies of one party placed in different sections compare
 * equal. Each field is trimmed and lowercased: a person " Ann Lee " with nationality "GB" and no
 * registration number gives "person|ann lee|gb|".
 */
private fun partyFingerprint(party: KybKeyPersonInput): String {
    val name = if (party.entityType == "company") party.companyName else party.fullName
    return listOf(party.entityType, name.orEmpty(), party.nationality.orEmpty(), party.registrationNumber.orEmpty())
        .joinToString("|") { it.trim().lowercase() }
}

/**
 * The fresh localId makes the clone an independent entry, because edits, highlighting and removal
 * all match by localId. The role is reset so the clone satisfies the target section's membership
 * rule.
 */
internal fun clonePartyForSection(party: KybKeyPersonInput, section: PartySection) =
    party.copy(localId = UUID.randomUUID().toString(), role = SECTION_DEFAULT_ROLE[section])


// Parties from other sections that can be quick-added to this one.
private fun existingCandidates(
    section: PartySection,
    allPeople: List<KybKeyPersonInput>,
    itemsInSection: List<KybKeyPersonInput>,
    removedSectionsById: Map<String, Set<PartySection>>,
): List<KybKeyPersonInput> {
    // Fingerprints of the entries already visible in the section, so a party present there under
    // another localId is not offered a second time.
    val currentFingerprints = itemsInSection.map { partyFingerprint(it) }.toSet()
    // A candidate is excluded if it was hidden from this section, already belongs to it, is a
    // company offered as a representative, or matches a visible entry by fingerprint.
    return allPeople.filterNot { person ->
        removedSectionsById[person.localId]?.contains(section) == true ||
            partyBelongsToSection(person, section) ||
            (section == PartySection.REPRESENTATIVE && person.entityType == "company") ||
            partyFingerprint(person) in currentFingerprints
    }
}

/**
 * Parties whose role section is disabled are dropped, and representatives are always kept. If UBOs
 * are disabled but shareholders are enabled, a company with role "ubo" is kept as "shareholder"
 * while a person with role "ubo" is dropped.
 */
private fun filterPartiesForEnabledRoles(
    parties: List<KybKeyPersonInput>,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> = buildList {
    for (party in parties) {
        when {
            isUbo(party) -> {
                if (uboEnabled) add(party)
                else if (party.entityType == "company" && shareholderEnabled) add(party.copy(role = "shareholder"))
            }
            // Only shareholders that are not UBOs reach this branch, including companies with any
            // role other than "ubo".
            isShareholder(party) -> if (shareholderEnabled) add(party)
            else -> add(party)
        }
    }
}

/**
 * An editingIndex of -1 means add mode: the editor starts empty and onSave appends instead of
 * replacing.
 */
internal fun openAddEditor(
    editingIndex: MutableState<Int>,
    editorSection: MutableState<PartySection>,
    showEditor: MutableState<Boolean>,
    section: PartySection,
) {
    editingIndex.value = -1
    editorSection.value = section
    showEditor.value = true
}

/**
 * Opens the editor on an existing entry, where index points into the flat keyPeople list rather
 * than into the section's own list.
 */
internal fun openEditEditor(
    editingIndex: MutableState<Int>,
    editorSection: MutableState<PartySection>,
    showEditor: MutableState<Boolean>,
    index: Int,
    section: PartySection,
) {
    // indexOfParty returns -1 when no entry matches, and this guard keeps the sheet from opening
    // in add mode by accident.
    if (index < 0) return
    editingIndex.value = index
    editorSection.value = section
    showEditor.value = true
}

/**
 * Matching is by localId rather than equality, so an entry is still found after editing has
 * changed its fields.
 */
internal fun indexOfParty(keyPeople: List<KybKeyPersonInput>, person: KybKeyPersonInput): Int =
    keyPeople.indexOfFirst { it.localId == person.localId }

// Removes the party from one section only while another enabled section still lists it;
// otherwise the party is deleted.
internal fun handleRemove(
    keyPeople: SnapshotStateList<KybKeyPersonInput>,
    removedSectionsById: SnapshotStateMap<String, Set<PartySection>>,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
    invalidPartyIndex: MutableState<Int>,
    person: KybKeyPersonInput,
    section: PartySection,
) {
    // Collects the sections that currently show this party: the section is enabled, the membership
    // rule holds, and the party has not been hidden there.
    val activeSections = PARTY_SECTIONS.filter { candidate ->
        sectionIsEnabled(candidate, uboEnabled, shareholderEnabled) &&
            partyBelongsToSection(person, candidate) &&
            removedSectionsById[person.localId]?.contains(candidate) != true
    }
    // If the party is still visible in another section, it is only taken out of this one and stays
    // in keyPeople.
    if (activeSections.any { it != section }) {
        // Only a company with role "ubo" can be active both in UBO and elsewhere. Changing its
        // role to "shareholder" removes it from UBO through the membership rule, and clearing the
        // hidden set makes it show again as a shareholder.
        if (section == PartySection.UBO) {
            val index = indexOfParty(keyPeople, person)
            if (index >= 0) keyPeople[index] = keyPeople[index].copy(role = "shareholder")
            removedSectionsById.remove(person.localId)
        } else {
            // Hidden entries stay in keyPeople, so they are still validated and included in the
            // submitted payload.
            removedSectionsById[person.localId] =
                removedSectionsById[person.localId].orEmpty() + section
        }
        // Clears the error highlight, because the flagged index may no longer point at the same
        // entry.
        invalidPartyIndex.value = -1
        return
    }
    // Removes every entry sharing the localId and forgets its hidden sections so no stale record
    // remains.
    keyPeople.removeAll { it.localId == person.localId }
    removedSectionsById.remove(person.localId)
    invalidPartyIndex.value = -1
}

/**
 * Renders the key-people step: it prefills keyPeople from the coordinator, shows one SectionBlock
 * per enabled section, and submits after validating every entry. Adding and editing go through a
 * bottom-sheet KeyPersonEditor driven by editingIndex and editingSection.
 */
@Composable
fun KeyPeopleConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Scope for the suspend submit launched from the button's click handler.
    val scope = rememberCoroutineScope()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val sessionData by coordinator.sessionData.collectAsState()
    val kybCheck by coordinator.kybCheck.collectAsState()

    // The single source of truth for all sections, held with remember so it survives
    // recomposition.
    val keyPeople = remember { mutableStateListOf<KybKeyPersonInput>() }
    // Becomes true once a non-empty prefill has been applied. After that, data changes only
    // re-filter the list and never overwrite the user's edits.
    var initialConfirmed by remember { mutableStateOf(false) }

    val kybRoleSettings = sessionData?.kybRoleSettings
    // Both flags are recomputed on every composition from the session's role settings.
    val uboEnabled = isRoleEnabled("ubo", kybRoleSettings)
    val shareholderEnabled = isRoleEnabled("shareholder", kybRoleSettings)

    // Asks the coordinator to refresh the session once, when the screen first enters composition.
    LaunchedEffect(Unit) { coordinator.refreshSession("kyb_key_people") }

    val prefilledParties = sessionData?.kybPrefilledParties
    // Runs again whenever the prefilled parties, the check result or the role settings change.
    LaunchedEffect(prefilledParties, kybCheck, kybRoleSettings) {
        // After the first fill, entries are only re-filtered against the current flags. The
        // equality check skips clearing and re-adding when nothing would change.
        if (initialConfirmed) {
            val filtered = filterPartiesForEnabledRoles(keyPeople.toList(), uboEnabled, shareholderEnabled)
            if (filtered != keyPeople.toList()) {
                keyPeople.clear()
                keyPeople.addAll(filtered)
            }
            return@LaunchedEffect
        }

        val companyCountry = sessionData?.kybCompany?.countryCode
        val parties = sessionData?.kybPrefilledParties
        val check = kybCheck
        // Non-empty prefilled parties take priority over the check. An empty or null list falls
        // through to the check, and with neither the result is empty.
        val list = when {
            !parties.isNullOrEmpty() ->
                prefillFromPrefilledParties(parties, companyCountry, uboEnabled, shareholderEnabled)
            check != null ->
                prefillFromKybCheck(check, companyCountry, uboEnabled, shareholderEnabled)
            else -> emptyList()
        }
        // An empty result leaves initialConfirmed false, so data that arrives later can still
        // prefill the list.
        if (list.isNotEmpty()) {
            keyPeople.clear()
            keyPeople.addAll(filterPartiesForEnabledRoles(list, uboEnabled, shareholderEnabled))
            initialConfirmed = true
        }
    }

    // When ticked, this lets the user continue with no UBOs listed.
    var cannotIdentifyUbos by remember { mutableStateOf(false) }
    // Index into the flat keyPeople list of the first invalid entry, or -1 when there is none.
    // SectionBlock compares each card's flat index against it.
    val invalidPartyIndex = remember { mutableStateOf(-1) }

    // Holds -1 while adding and the keyPeople index while editing.
    val editingIndex = remember { mutableStateOf(-1) }
    val editingSection = remember { mutableStateOf(PartySection.REPRESENTATIVE) }
    val showBottomSheet = remember { mutableStateOf(false) }

    // Maps each localId to the sections the entry has been hidden from, even though its role still
    // qualifies it for them.
    val removedSectionsById = remember { mutableStateMapOf<String, Set<PartySection>>() }

    val context = LocalContext.current

    // derivedStateOf recomputes the list when keyPeople or removedSectionsById change, since both
    // are snapshot state.
    val uboForms by remember {
        derivedStateOf { keyPeople.filter { partyBelongsToSection(it, PartySection.UBO) && removedSectionsById[it.localId]?.contains(PartySection.UBO) != true } }
    }
    val shareholderForms by remember {
        derivedStateOf { keyPeople.filter { partyBelongsToSection(it, PartySection.SHAREHOLDER) && removedSectionsById[it.localId]?.contains(PartySection.SHAREHOLDER) != true } }
    }
    val representativeForms by remember {
        derivedStateOf { keyPeople.filter { partyBelongsToSection(it, PartySection.REPRESENTATIVE) && removedSectionsById[it.localId]?.contains(PartySection.REPRESENTATIVE) != true } }
    }

    // Falls back to 25 and 10 when the session has no value; the thresholds are only used in the
    // section descriptions.
    val uboThreshold = sessionData?.kybUboOwnershipThreshold?.toInt() ?: 25
    val shareholderThreshold = sessionData?.kybShareholderOwnershipThreshold?.toInt() ?: 10

    // At least one representative is always required. When UBOs are enabled, at least one UBO is
    // also required unless the checkbox is ticked: with UBOs enabled, none listed and the box
    // unticked, the result is false.
    val canContinue = !(uboEnabled && !cannotIdentifyUbos && uboForms.isEmpty()) &&
        representativeForms.isNotEmpty()

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(currentStep, totalSteps, onClose = onClose)
        Spacer(Modifier.height(DiditDimensions.spacingXL))
        Text(
            text = stringResource(R.string.kyb_key_people_title),
            style = DiditTypography.title, color = ThemeManager.primary,
        )
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.kyb_key_people_description),
            style = DiditTypography.body, color = ThemeManager.secondary,
        )
        Spacer(Modifier.height(DiditDimensions.spacingXL))

        // The weighted, scrollable column takes the remaining height, so the button block stays
        // pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            if (uboEnabled) {
                SectionBlock(
                    title = stringResource(R.string.kyb_key_people_ubos_title),
                    description = stringResource(R.string.kyb_key_people_ubos_desc, uboThreshold.toString()),
                    people = uboForms,
                    allPeople = keyPeople,
                    candidates = existingCandidates(PartySection.UBO, keyPeople, uboForms, removedSectionsById),
                    invalidIndex = invalidPartyIndex.value,
                    onEdit = EditPersonAsUbo(invalidPartyIndex, keyPeople, editingIndex, editingSection, showBottomSheet),
                    onRemove = RemoveUbo(keyPeople, removedSectionsById, uboEnabled, shareholderEnabled, invalidPartyIndex),
                    onAddExisting = AddUboClone(keyPeople),
                    onAdd = AddUboEditor(editingIndex, editingSection, showBottomSheet),
                    addLabel = stringResource(R.string.kyb_key_people_add_ubo),
                )
                // The whole row toggles the flag, so tapping the label works as well as tapping
                // the checkbox.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { cannotIdentifyUbos = !cannotIdentifyUbos }
                        .padding(vertical = DiditDimensions.spacingXXS),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = cannotIdentifyUbos,
                        onCheckedChange = { cannotIdentifyUbos = it },
                        colors = CheckboxDefaults.colors(checkedColor = ThemeManager.button1, uncheckedColor = ThemeManager.surface1, checkmarkColor = Color.White),
                    )
                    Spacer(Modifier.width(DiditDimensions.spacingXS))
                    Text(stringResource(R.string.kyb_key_people_cannot_identify_ubos),
                        style = DiditTypography.caption, color = ThemeManager.surface1,
                    )
                }

                HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface1.copy(alpha = 0.1f))
            }

            if (shareholderEnabled) {
                SectionBlock(
                    title = stringResource(R.string.kyb_key_people_shareholders_title),
                    description = stringResource(R.string.kyb_key_people_shareholders_desc, shareholderThreshold.toString(), uboThreshold.toString()),
                    people = shareholderForms,
                    allPeople = keyPeople,
                    candidates = existingCandidates(PartySection.SHAREHOLDER, keyPeople, shareholderForms, removedSectionsById),
                    invalidIndex = invalidPartyIndex.value,
                    onEdit = EditPersonAsShareholder(invalidPartyIndex, keyPeople, editingIndex, editingSection, showBottomSheet),
                    onRemove = RemoveShareholder(keyPeople, removedSectionsById, uboEnabled, shareholderEnabled, invalidPartyIndex),
                    onAddExisting = AddShareholderClone(keyPeople),
                    addLabel = stringResource(R.string.kyb_key_people_add_shareholder),
                    onAdd = AddShareholderEditor(editingIndex, editingSection, showBottomSheet),
                )

                HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface1.copy(alpha = 0.1f))
            }

            // The representative section is always shown because canContinue needs at least one
            // representative.
            SectionBlock(
                title = stringResource(R.string.kyb_key_people_representatives_title),
                description = stringResource(R.string.kyb_key_people_representatives_desc),
                people = representativeForms,
                allPeople = keyPeople,
                candidates = existingCandidates(PartySection.REPRESENTATIVE, keyPeople, representativeForms, removedSectionsById),
                invalidIndex = invalidPartyIndex.value,
                onEdit = EditPersonAsRepresentative(invalidPartyIndex, keyPeople, editingIndex, editingSection, showBottomSheet),
                onRemove = RemoveRepresentative(keyPeople, removedSectionsById, uboEnabled, shareholderEnabled, invalidPartyIndex),
                onAddExisting = AddRepresentativeClone(keyPeople),
                addLabel = stringResource(R.string.kyb_key_people_add_representative),
                onAdd = AddRepresentativeEditor(editingIndex, editingSection, showBottomSheet),
            )

            // errorMessage is a delegated property and cannot be smart-cast, which is why the
            // value is read with !!.
            if (errorMessage != null) {
                Text(errorMessage!!, style = DiditTypography.smallCaption, color = Color(0xFFE53E3E))
            }
            Spacer(Modifier.height(DiditDimensions.spacingSM))
        }

        ButtonSeparator()
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        // Every entry in keyPeople is validated, including ones hidden from a section. The first
        // failure is highlighted and blocks submission.
        PrimaryButton(
            text = if (isLoading) stringResource(R.string.kyb_key_people_submitting)
            else stringResource(R.string.kyb_key_people_continue_button),
            onClick = {
                val invalidIndex = keyPeople.indexOfFirst { validatePartyInput(it, kybRoleSettings) != null }
                invalidPartyIndex.value = invalidIndex
                if (invalidIndex < 0) {
                    // Submission runs asynchronously, and the coordinator's isLoading keeps the
                    // button disabled while it is in progress.
                    scope.launch {
                        coordinator.submitKeyPeople(KybKeyPeopleSubmitPayload(keyPeople.toList()))
                    }
                }
            },
            enabled = canContinue && !isLoading,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }

    // An editingIndex of -1 opens a blank editor. Saving either replaces the entry at editingIndex
    // or appends a new one, then resets to add mode.
    if (showBottomSheet.value) {
        SdkBottomSheet(onDismiss = { showBottomSheet.value = false }) {
            KeyPersonEditor(
                initial = if (editingIndex.value >= 0) keyPeople[editingIndex.value] else null,
                section = editingSection.value,
                roleSettings = kybRoleSettings,
                ownershipRequired = sessionData?.kybKeyPeopleOwnershipRequired ?: false,
                onSave = { saved ->
                    if (editingIndex.value >= 0) keyPeople[editingIndex.value] = saved
                    else keyPeople.add(saved)
                    editingIndex.value = -1
                    showBottomSheet.value = false
                },
                onDismiss = { showBottomSheet.value = false },
            )
        }
    }
}

/**
 * Lists one section's cards, then quick-add chips for parties from other sections, then the add
 * button.
 */
@Composable
private fun SectionBlock(
    title: String,
    description: String,
    people: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    candidates: List<KybKeyPersonInput>,
    invalidIndex: Int,
    onEdit: (KybKeyPersonInput) -> Unit,
    onRemove: (KybKeyPersonInput) -> Unit,
    onAddExisting: (KybKeyPersonInput) -> Unit,
    addLabel: String,
    onAdd: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(title, style = DiditTypography.headline.copy(fontWeight = FontWeight.SemiBold), color = ThemeManager.primary)
        Text(description, style = DiditTypography.caption, color = ThemeManager.surface1)

        for (person in people) {
            // Uses the flat index because invalidIndex refers to positions in the full list, not
            // in this section.
            val flatIndex = allPeople.indexOfFirst { it.localId == person.localId }
            KeyPersonCard(
                person,
                { onEdit(person) },
                { onRemove(person) },
                flatIndex == invalidIndex,
            )
        }

        // The quick-add label and chips appear only when at least one candidate exists.
        if (candidates.isNotEmpty()) {
            Text(
                stringResource(R.string.kyb_key_people_quick_add_existing),
                style = DiditTypography.smallCaption, color = ThemeManager.surface1,
            )
            DiditFlowRow(horizontalSpacing = DiditDimensions.spacingXS, verticalSpacing = DiditDimensions.spacingXS) {
                for (person in candidates) {
                    // Companies are shown by company name and persons by full name, with a missing
                    // name shown as empty.
                    val name = if (person.entityType == "company") person.companyName.orEmpty() else person.fullName.orEmpty()
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(ThemeManager.surface2)
                            .clickable { onAddExisting(person) }
                            .padding(horizontal = DiditDimensions.spacingSM, vertical = DiditDimensions.spacingXS),
                    ) {
                        Text("+ $name", style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium), color = ThemeManager.button1)
                    }
                }
            }
        }

        AddEntityPlaceholder(
            label = addLabel,
            onClick = onAdd,
        )
    }
}

/**
 * Full-width outlined button that calls onClick to add a new entry to the section.
 */
@Composable
private fun AddEntityPlaceholder(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(ThemeManager.radiusPanel))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+ $label",
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = ThemeManager.button1,
        )
    }
}

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+\$")

// Returns the first validation message for the party, or null when it is complete.
internal fun validatePartyInput(person: KybKeyPersonInput, roleSettings: List<KybRoleSettingRaw>?): String? {
    // Companies are checked against companyName and persons against fullName.
    val isCompany = person.entityType == "company"
    val name = if (isCompany) person.companyName else person.fullName
    if (name.isNullOrBlank()) return "Name is required"
    val email = person.email?.trim().orEmpty()
    // Whether an email is required depends on the role, the skip flag and the role settings. A
    // provided email is format-checked either way.
    if (partyRequiresEmail(person.role, person.skipVerification, roleSettings) && email.isBlank()) {
        return "Email is required"
    }
    if (email.isNotBlank() && !EMAIL_REGEX.matches(email)) return "Invalid email"
    // Only persons need a role.
    if (!isCompany && person.role.isNullOrBlank()) return "Role is required"
    // An ownership of 0.0 passes, so officers prefilled from the check with zero ownership are
    // valid here.
    val ownership = person.ownershipPercent ?: return "Ownership is required"
    if (ownership < 0.0 || ownership > 100.0) return "Ownership must be 0-100"
    if (person.nationality?.trim().orEmpty().isBlank()) return "Nationality is required"
    return null
}

/**
 * Maps external role names, case-insensitively, onto five internal roles. Unknown values and null
 * become "director".
 */
private fun coerceRoleForPerson(role: String?): String =
    when (role?.lowercase()) {
        "ubo" -> "ubo"
        "shareholder" -> "shareholder"
        "director" -> "director"
        "non_executive_director" -> "director"
        "protector" -> "ubo"
        "beneficiary" -> "ubo"
        "secretary" -> "secretary"
        "authorized_signatory" -> "authorized_signatory"
        "trustee" -> "director"
        "founder" -> "director"
        "settlor" -> "ubo"
        "legal_advisor" -> "director"
        "representative" -> "director"
        "company_officer" -> "director"
        "chairman" -> "director"
        "investor" -> "ubo"
        "other" -> "director"
        else -> "director"
    }

/**
 * Uses the company name if it is non-empty, then the full name, then first and last name joined. A
 * whitespace-only company name counts as non-empty and trims to "".
 */
private fun nameFromPrefill(party: KybPrefilledParty): String {
    val joined = listOfNotNull(party.firstName, party.lastName).joinToString(" ").trim()
    return (party.companyName?.takeIf { it.isNotEmpty() }
        ?: party.fullName.takeIf { it.isNotEmpty() }
        ?: joined).trim()
}

/**
 * Uses the maximum share figure first and the minimum as a fallback. "%" and ">" are stripped,
 * unparseable or out-of-range values give 0, and Kotlin's round sends ties to even. For example,
 * ">25%" gives 25 and "12.5" gives 12.
 */
private fun ownershipFromPrefill(party: KybPrefilledParty): Int {
    val raw = party.ownershipMaxShares ?: party.ownershipMinShares
    val parsed = raw?.trim()?.replace("%", "")?.replace(">", "")?.toDoubleOrNull() ?: return 0
    if (parsed < 0 || parsed > 100) return 0
    return kotlin.math.round(parsed).toInt()
}

/**
 * Uses the roles list, or the single role when that list is empty.
 */
private fun roleFromPrefill(party: KybPrefilledParty, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    val roles = party.roles.ifEmpty { listOfNotNull(party.role) }
    return selectPersonRole(roles, uboEnabled, shareholderEnabled)
}

/**
 * A blank or null value falls back to the fallback, and a null fallback gives "".
 */
private fun nationalityOr(value: String?, fallback: String?): String =
    value?.takeIf { it.isNotBlank() }
        ?: fallback.orEmpty()

/**
 * Creates one entry per party in input order, with ownership as a whole percentage and nationality
 * falling back to the company's country.
 */
private fun prefillFromPrefilledParties(
    parties: List<KybPrefilledParty>,
    companyCountry: String?,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
) = parties.map { party ->
    val ownership = ownershipFromPrefill(party).toDouble()
    if (party.entityType == "company") {
        KybKeyPersonInput(
            entityType = "company",
            role = companyRoleFromRoles(party.roles, uboEnabled, shareholderEnabled),
            companyName = nameFromPrefill(party),
            registrationNumber = party.registrationNumber.orEmpty(),
            email = party.email.orEmpty(),
            ownershipPercent = ownership,
            nationality = nationalityOr(party.nationality, companyCountry),
            skipVerification = false,
        )
    } else {
        KybKeyPersonInput(
            entityType = "person",
            role = roleFromPrefill(party, uboEnabled, shareholderEnabled),
            fullName = nameFromPrefill(party),
            position = party.position.orEmpty(),
            email = party.email.orEmpty(),
            ownershipPercent = ownership,
            nationality = nationalityOr(party.nationality, companyCountry),
            skipVerification = false,
        )
    }
}

// Ownership given as a fraction (<= 1) is scaled to a percentage.
private fun ownershipFromBO(bo: KybBeneficialOwner): Int {
    // A missing or NaN ownership becomes 0.
    val raw = bo.effectiveOwnershipPercent ?: return 0
    if (raw.isNaN()) return 0
    // Values up to 1.0 are treated as fractions: 0.3 gives 30 and 1.0 gives 100. Larger values are
    // taken as percentages, and 150 is clamped to 100.
    val percent = if (raw <= 1.0) raw * 100 else raw
    return kotlin.math.round(percent).toInt().coerceIn(0, 100)
}

/**
 * Uses the trimmed name, or otherwise the non-blank first and last names joined with a space.
 */
private fun fullNameForBO(owner: KybBeneficialOwner): String {
    if (owner.name.trim().isNotBlank()) return owner.name.trim()
    return listOf(owner.firstName, owner.lastName)
        .filter { it.trim().isNotBlank() }
        .joinToString(" ")
        .trim()
}

private fun prefillFromKybCheck(
    check: KybCheckResponse,
    companyCountry: String?,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> = buildList {
    // Active officers come first, as persons with 0% ownership. A blank name becomes null, which
    // validation then reports as a missing name.
    for (officer in check.officers.filter { it.isActive }) {
        add(
            KybKeyPersonInput(
                entityType = "person",
                role = coerceRoleForPerson(officer.role),
                fullName = officer.name.trim().ifBlank { null },
                position = officer.designation,
                ownershipPercent = 0.0,
                nationality = nationalityOr(officer.nationality, companyCountry),
                skipVerification = false,
            ),
        )
    }
    for (owner in check.beneficialOwners.filter { it.isActive }) {
        val pct = ownershipFromBO(owner)
        val name = fullNameForBO(owner)
        // Company owners get their role from companyRoleFromRoles and an empty registration
        // number, which validation does not check.
        if (owner.entityType == "company") {
            add(
                KybKeyPersonInput(
                    entityType = "company",
                    role = companyRoleFromRoles(owner.roles, uboEnabled, shareholderEnabled),
                    companyName = name.ifBlank { owner.name },
                    registrationNumber = "",
                    email = owner.email.orEmpty(),
                    ownershipPercent = pct.toDouble(),
                    nationality = companyCountry.orEmpty(),
                    skipVerification = false,
                ),
            )
        } else {
            // A person owner with no roles defaults to "ubo" before section selection. Owner
            // nationality always comes from the company's country.
            val roles = owner.roles.ifEmpty { listOf("ubo") }
            add(
                KybKeyPersonInput(
                    entityType = "person",
                    role = selectPersonRole(roles, uboEnabled, shareholderEnabled),
                    fullName = name,
                    email = owner.email.orEmpty(),
                    ownershipPercent = pct.toDouble(),
                    nationality = companyCountry.orEmpty(),
                    skipVerification = false,
                ),
            )
        }
    }
}
