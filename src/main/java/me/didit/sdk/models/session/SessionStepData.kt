/*
 * Turns the raw session step response into an immutable snapshot that the rest of the SDK reads to
 * choose and configure the current step. The companion's from converts each raw field once. It
 * fills in defaults for missing booleans and status, parses the "+"-joined feature string and
 * builds nested values through each type's own factory, while most KYB fields pass through
 * unchanged. After that, state changes only through the withUpdated helpers, and each one returns
 * a new instance via the data class copy. isSandbox is worked out on every read, so it follows the
 * environment of whichever copy is asked.
 */
package me.didit.sdk.models.session

import me.didit.sdk.DiditSdk
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybExpectedDetailsRaw
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/**
 * Internal data model for a session step response.
 */
internal data class SessionStepData(
    val sessionId: String,
    val currentStep: SessionCurrentStep,
    val status: SessionStatus,
    val features: List<String>,
    val whiteLabel: WhiteLabelConfig?,
    val environment: String?,
    val sandboxScenario: String?,
    val documentsAllowed: DocumentsAllowed?,
    val expectedDocumentTypes: List<DocumentType>?,
    val country: String?,
    val countryExpected: String?,
    val documentType: DocumentType?,
    val idVerificationMethods: Map<String, CountryIdMethods>?,
    val imageCaptureMethodsAllowed: List<ImageCaptureMethod>,
    val isImageCaptureReviewScreenEnabled: Boolean,
    val isDocumentSelfiePortraitMatchEnabled: Boolean,
    val documentAudioRecordingEnabled: Boolean,
    val faceLivenessMethod: LivenessMethod?,
    val facePrivacyModeEnabled: Boolean,
    val faceAudioRecordingEnabled: Boolean,
    val poaDocumentsAllowed: PoaDocumentsAllowed?,
    val poaLanguagesAllowed: Map<String, Boolean>?,
    val documentAiDocuments: List<DocumentAiDocument>?,
    val phoneNumber: String?,
    val phoneMaxRetries: Int?,
    val phoneMaxCheckAttempts: Int?,
    val phoneAllowedChannels: PhoneAllowedChannels?,
    val email: String?,
    val onlyCorporateEmailsAllowed: Boolean,
    val emailAlphanumericCode: Boolean,
    val questionnaire: Questionnaire?,
    val mrzKey: String?,
    val allowNfcSkip: Boolean,
    val resubmitReasons: Map<String, ResubmitReason>?,
    val kybCompany: KybCompanySummaryRaw?,
    val kybRegistrySubStep: String?,
    val kybAcceptedCountries: List<String>?,
    val kybRegistryEnabledCountries: List<String>?,
    val kybExpectedDetails: KybExpectedDetailsRaw?,
    val kybRequiredDocumentGroups: List<String>?,
    val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    val kybDocumentRequirements: KybDocumentRequirements?,
    val kybUboOwnershipThreshold: Double?,
    val kybShareholderOwnershipThreshold: Double?,
    val kybKeyPeoplePrefillFromRegistry: Boolean?,
    val kybKeyPeoplePersonFields: List<Any?>?,
    val kybKeyPeopleCompanyFields: List<Any?>?,
    val kybKeyPeopleOwnershipRequired: Boolean?,
    val kybRoleSettings: List<KybRoleSettingRaw>?,
    val kybPrefilledParties: List<KybPrefilledParty>?,
    val keyPeoplePending: List<KeyPeoplePending>?,
) {
    // True only for the exact, case-sensitive value "sandbox", so a null environment or "Sandbox"
    // gives false. Because it is a getter rather than a stored field, a copy made with
    // withUpdatedEnvironment reports the new value without any extra step.
    val isSandbox: Boolean get() = environment == "sandbox"

    // Holds the only path in this class from raw response data to an instance, plus its feature
    // parser.
    companion object {
        /** Create from API response raw model. */
        fun from(raw: SessionStepRaw): SessionStepData {
            // Unknown status strings fall back to NOT_STARTED, and expected document codes that
            // fromCode cannot map are dropped rather than kept. Missing booleans default to false,
            // except document-selfie portrait matching, which defaults to true. Each POA language
            // value is cast to Number and truncated, so 1 or 1.7 become true, 0 or 2 become false,
            // and a non-numeric value makes the cast throw. The questionnaire is localized with
            // the SDK language at this moment, so a later language change shows only after the
            // step is parsed again.
            return SessionStepData(
                sessionId = raw.sessionId,
                currentStep = SessionCurrentStep.from(raw.currentStep),
                status = SessionStatus.fromJsonValue(raw.status) ?: SessionStatus.NOT_STARTED,
                features = parseFeatures(raw.features),
                whiteLabel = WhiteLabelConfig.from(raw.whiteLabelCustomization),
                environment = raw.environment,
                sandboxScenario = raw.sandboxScenario,
                documentsAllowed = DocumentsAllowed.from(raw.documentsAllowed),
                expectedDocumentTypes = raw.expectedDocumentTypes
                    ?.mapNotNull { DocumentType.fromCode(it) },
                country = raw.country,
                countryExpected = raw.countryExpected,
                documentType = raw.documentType?.let { DocumentType.fromApiString(it) },
                idVerificationMethods = CountryIdMethods.fromMap(raw.idVerificationMethods),
                imageCaptureMethodsAllowed = ImageCaptureMethod.fromList(raw.imageCaptureMethodsAllowed),
                isImageCaptureReviewScreenEnabled = raw.isImageCaptureReviewScreenEnabled ?: false,
                isDocumentSelfiePortraitMatchEnabled = raw.isDocumentSelfiePortraitMatchEnabled ?: true,
                documentAudioRecordingEnabled = raw.documentAudioRecordingEnabled ?: false,
                faceLivenessMethod = raw.faceLivenessMethod?.let { LivenessMethod.from(it) },
                facePrivacyModeEnabled = raw.facePrivacyModeEnabled ?: false,
                faceAudioRecordingEnabled = raw.faceAudioRecordingEnabled ?: false,
                poaDocumentsAllowed = PoaDocumentsAllowed.from(raw.poaDocumentsAllowed),
                poaLanguagesAllowed = raw.poaLanguagesAllowed?.mapValues { (it.value as Number).toInt() == 1 },
                documentAiDocuments = raw.documentAiDocuments?.let { DocumentAiDocument.from(it) },
                phoneNumber = raw.phoneNumber,
                phoneMaxRetries = raw.phoneMaxRetries,
                phoneMaxCheckAttempts = raw.phoneMaxCheckAttempts,
                phoneAllowedChannels = PhoneAllowedChannels.from(raw.phoneAllowedChannels),
                email = raw.email,
                onlyCorporateEmailsAllowed = raw.onlyCorporateEmailsAllowed ?: false,
                emailAlphanumericCode = raw.emailAlphanumericCode ?: false,
                questionnaire = raw.questionnaire?.let { Questionnaire.from(it, DiditSdk.getLanguageCode()) },
                mrzKey = raw.mrzKey,
                allowNfcSkip = raw.allowNfcSkip ?: false,
                resubmitReasons = raw.resubmitReasons?.mapValues { (_, v) ->
                    ResubmitReason.from(v)
                },
                kybCompany = raw.kybCompany,
                kybRegistrySubStep = raw.kybRegistrySubStep,
                kybAcceptedCountries = raw.kybAcceptedCountries,
                kybRegistryEnabledCountries = raw.kybRegistryEnabledCountries,
                kybExpectedDetails = raw.kybExpectedDetails,
                kybRequiredDocumentGroups = raw.kybRequiredDocumentGroups,
                kybDocumentSubtypeConfig = raw.kybDocumentSubtypeConfig,
                kybDocumentRequirements = raw.kybDocumentRequirements,
                kybUboOwnershipThreshold = raw.kybUboOwnershipThreshold,
                kybShareholderOwnershipThreshold = raw.kybShareholderOwnershipThreshold,
                kybKeyPeoplePrefillFromRegistry = raw.kybKeyPeoplePrefillFromRegistry,
                kybKeyPeoplePersonFields = raw.kybKeyPeoplePersonFields,
                kybKeyPeopleCompanyFields = raw.kybKeyPeopleCompanyFields,
                kybKeyPeopleOwnershipRequired = raw.kybKeyPeopleOwnershipRequired,
                kybRoleSettings = raw.kybRoleSettings,
                kybPrefilledParties = raw.prefilledParties?.map { KybPrefilledParty.from(it) },
                keyPeoplePending = raw.keyPeoplePending?.map { KeyPeoplePending.from(it) },
            )
        }

        /** Parse "id-verification+nfc".split("+") → ["id-verification", "nfc"] */
        private fun parseFeatures(features: String): List<String> {
            // Splits on "+", trims each part and drops blanks. For example, "id-verification +
            // nfc" gives ["id-verification", "nfc"], "a++b" gives ["a", "b"] and an empty string
            // gives an empty list. Order and duplicates are kept as sent.
            return features.split("+")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
    }

    // Helper copy methods

    fun withUpdatedCurrentStep(step: SessionCurrentStep) = copy(currentStep = step)
    // Each helper from here down returns a shallow copy, so the receiver is unchanged and any list
    // or map not replaced is shared with it. Changing the environment also flips isSandbox on the
    // returned copy, since that property is computed from this field.
    fun withUpdatedEnvironment(value: String?) = copy(environment = value)
    fun withUpdatedSandboxScenario(value: String?) = copy(sandboxScenario = value)
    // Only status is replaced; currentStep and every other field keep their values, so callers
    // that need both changed must update each one.
    fun withUpdatedStatus(newStatus: SessionStatus) = copy(status = newStatus)
    fun withUpdatedDocumentsAllowed(docs: DocumentsAllowed?) = copy(documentsAllowed = docs)
    fun withUpdatedIdVerificationMethods(methods: Map<String, CountryIdMethods>?) =
        copy(idVerificationMethods = methods)

    fun withUpdatedImageCaptureMethods(methods: List<ImageCaptureMethod>) =
        copy(imageCaptureMethodsAllowed = methods)

    fun withUpdatedImageCaptureReviewScreenEnabled(enabled: Boolean) =
        copy(isImageCaptureReviewScreenEnabled = enabled)

    // Passing false here overrides the true default that from applies when the response omits this
    // flag.
    fun withUpdatedDocumentSelfiePortraitMatchEnabled(enabled: Boolean) =
        copy(isDocumentSelfiePortraitMatchEnabled = enabled)

    fun withUpdatedFaceLivenessMethod(method: LivenessMethod?) = copy(faceLivenessMethod = method)
    fun withUpdatedFacePrivacyMode(enabled: Boolean) = copy(facePrivacyModeEnabled = enabled)
    fun withUpdatedFaceAudioRecordingEnabled(enabled: Boolean) =
        copy(faceAudioRecordingEnabled = enabled)

    fun withUpdatedDocumentAudioRecordingEnabled(enabled: Boolean) =
        copy(documentAudioRecordingEnabled = enabled)

    fun withUpdatedPoaDocumentsAllowed(docs: PoaDocumentsAllowed?) =
        copy(poaDocumentsAllowed = docs)

    // Takes the already converted Boolean map, so the numeric 1-to-true conversion done in from is
    // not applied to these values.
    fun withUpdatedPoaLanguagesAllowed(langs: Map<String, Boolean>?) =
        copy(poaLanguagesAllowed = langs)

    fun withUpdatedDocumentAiDocuments(documents: List<DocumentAiDocument>?) =
        copy(documentAiDocuments = documents)

    // Every parameter defaults to the current value, so a call naming only maxRetries = 3 keeps
    // the phone number, check attempts and channels as they were. Passing null explicitly clears
    // that field instead of keeping it.
    fun withUpdatedPhoneConfig(
        phoneNumber: String? = this.phoneNumber,
        maxRetries: Int? = this.phoneMaxRetries,
        maxCheckAttempts: Int? = this.phoneMaxCheckAttempts,
        allowedChannels: PhoneAllowedChannels? = this.phoneAllowedChannels,
    ) = copy(
        phoneNumber = phoneNumber,
        phoneMaxRetries = maxRetries,
        phoneMaxCheckAttempts = maxCheckAttempts,
        phoneAllowedChannels = allowedChannels,
    )

    fun withUpdatedEmail(newEmail: String?) = copy(email = newEmail)
    fun withUpdatedOnlyCorporateEmailsAllowed(value: Boolean) =
        copy(onlyCorporateEmailsAllowed = value)

    fun withUpdatedEmailAlphanumericCode(value: Boolean) = copy(emailAlphanumericCode = value)
    // The given questionnaire is stored as is; unlike from, no language code is applied here.
    fun withUpdatedQuestionnaire(q: Questionnaire?) = copy(questionnaire = q)
    fun withUpdatedMrzKey(key: String?) = copy(mrzKey = key)
    fun withUpdatedAllowNfcSkip(allow: Boolean) = copy(allowNfcSkip = allow)
    fun withUpdatedDocumentType(type: DocumentType?) = copy(documentType = type)
    fun withUpdatedCountry(countryCode: String?) = copy(country = countryCode)
    fun withUpdatedCountryExpected(countryCode: String?) = copy(countryExpected = countryCode)

    // Like from, this and the KYB helpers down to role settings store the raw KYB models directly
    // without conversion.
    fun withUpdatedKybCompany(company: KybCompanySummaryRaw?) = copy(kybCompany = company)
    fun withUpdatedKybRegistrySubStep(subStep: String?) = copy(kybRegistrySubStep = subStep)
    fun withUpdatedKybAcceptedCountries(countries: List<String>?) = copy(kybAcceptedCountries = countries)
    fun withUpdatedKybRegistryEnabledCountries(countries: List<String>?) = copy(kybRegistryEnabledCountries = countries)
    fun withUpdatedKybRequiredDocumentGroups(groups: List<String>?) = copy(kybRequiredDocumentGroups = groups)
    fun withUpdatedKybDocumentSubtypeConfig(config: Map<String, KybDocSubtypeConfigRaw>?) = copy(kybDocumentSubtypeConfig = config)
    fun withUpdatedKybDocumentRequirements(requirements: KybDocumentRequirements?) = copy(kybDocumentRequirements = requirements)
    fun withUpdatedKybRoleSettings(settings: List<KybRoleSettingRaw>?) = copy(kybRoleSettings = settings)
    fun withUpdatedKybPrefilledParties(parties: List<KybPrefilledParty>?) = copy(kybPrefilledParties = parties)
    // Uses the same default-to-current pattern as withUpdatedPhoneConfig. For example, passing
    // only uboThreshold = 25.0 changes just the UBO threshold and leaves the shareholder
    // threshold, prefill flag, both field lists and the ownership requirement untouched.
    fun withUpdatedKybKeyPeopleConfig(
        uboThreshold: Double? = this.kybUboOwnershipThreshold,
        shareholderThreshold: Double? = this.kybShareholderOwnershipThreshold,
        prefillFromRegistry: Boolean? = this.kybKeyPeoplePrefillFromRegistry,
        personFields: List<Any?>? = this.kybKeyPeoplePersonFields,
        companyFields: List<Any?>? = this.kybKeyPeopleCompanyFields,
        ownershipRequired: Boolean? = this.kybKeyPeopleOwnershipRequired,
    ) = copy(
        kybUboOwnershipThreshold = uboThreshold,
        kybShareholderOwnershipThreshold = shareholderThreshold,
        kybKeyPeoplePrefillFromRegistry = prefillFromRegistry,
        kybKeyPeoplePersonFields = personFields,
        kybKeyPeopleCompanyFields = companyFields,
        kybKeyPeopleOwnershipRequired = ownershipRequired,
    )
    // Takes entries that are already converted, so the raw-to-model mapping done in from is not
    // repeated here.
    fun withUpdatedKeyPeoplePending(pending: List<KeyPeoplePending>?) = copy(keyPeoplePending = pending)
}
