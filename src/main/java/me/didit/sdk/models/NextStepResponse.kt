/*
 * Turns a server reply about the next session step into updates on a SessionStepData. Gson fills
 * the constructor fields from the JSON keys in each @SerializedName, and any key that is missing
 * stays null. The computed properties read the step string as a SessionCurrentStep. applyTo then
 * copies only the fields that belong to that step's group, followed by a set of fields shared by
 * all steps. A null field never overwrites a value already held in the data it is given.
 */
package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.DiditSdk
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybPrefilledPartyRaw
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.session.CountryDocumentsRaw
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.CountryIdMethodsRaw
import me.didit.sdk.models.session.CountryPoaDocumentsRaw
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiDocumentRaw
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.DocumentsAllowed
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneCountryChannelsRaw
import me.didit.sdk.models.session.PoaDocumentsAllowed
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireRaw
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/** Response describing the next step of a session and the configuration that comes with it. */
data class NextStepResponse(
    val valid: Boolean,
    @SerializedName("next_step") val nextStep: String,
    val status: String? = null,
    @SerializedName("must_redirect") val mustRedirect: Boolean? = null,
    @SerializedName("environment") val environment: String? = null,
    @SerializedName("sandbox_scenario") val sandboxScenario: String? = null,

    // Document fields
    @SerializedName("documents_allowed") val documentsAllowed: Map<String, CountryDocumentsRaw>? = null,
    @SerializedName("id_verification_methods") val idVerificationMethods: Map<String, CountryIdMethodsRaw>? = null,
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<String>? = null,
    @SerializedName("is_image_capture_review_screen_enabled") val isImageCaptureReviewScreenEnabled: Boolean? = null,
    @SerializedName("is_document_selfie_portrait_match_enabled") val isDocumentSelfiePortraitMatchEnabled: Boolean? = null,
    @SerializedName("document_audio_recording_enabled") val documentAudioRecordingEnabled: Boolean? = null,

    // Face fields
    @SerializedName("face_liveness_method") val faceLivenessMethod: String? = null,
    @SerializedName("face_privacy_mode_enabled") val facePrivacyModeEnabled: Boolean? = null,
    @SerializedName("face_audio_recording_enabled") val faceAudioRecordingEnabled: Boolean? = null,

    // NFC fields
    @SerializedName("mrz_key") val mrzKey: String? = null,
    @SerializedName("allow_nfc_skip") val allowNfcSkip: Boolean? = null,
    /** Document type as reported by the backend. */
    @SerializedName("document_type") val documentType: String? = null,

    // Proof of address fields
    @SerializedName("poa_documents_allowed") val poaDocumentsAllowed: Map<String, CountryPoaDocumentsRaw>? = null,
    @SerializedName("poa_languages_allowed") val poaLanguagesAllowed: Map<String, Int>? = null,

    // Document AI fields
    @SerializedName("document_ai_documents") val documentAiDocuments: List<DocumentAiDocumentRaw>? = null,
    @SerializedName("document_ai_status") val documentAiStatus: String? = null,
    @SerializedName("uploaded_document_keys") val uploadedDocumentKeys: List<String>? = null,
    @SerializedName("required_document_keys") val requiredDocumentKeys: List<String>? = null,
    @SerializedName("rejection") val rejection: DocumentAiRejection? = null,

    // Phone fields
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("phone_max_retries") val phoneMaxRetries: Int? = null,
    @SerializedName("phone_max_check_attempts") val phoneMaxCheckAttempts: Int? = null,
    @SerializedName("phone_allowed_channels") val phoneAllowedChannels: Map<String, PhoneCountryChannelsRaw>? = null,

    // Email fields
    @SerializedName("email_address") val emailAddress: String? = null,
    @SerializedName("only_corporate_emails_allowed") val onlyCorporateEmailsAllowed: Boolean? = null,
    @SerializedName("email_alphanumeric_code") val emailAlphanumericCode: Boolean? = null,

    // Questionnaire fields
    @SerializedName("questionnaire") val questionnaire: QuestionnaireRaw? = null,

    // Country fields
    @SerializedName("country_expected") val countryExpected: String? = null,
    @SerializedName("country") val country: String? = null,

    // KYB fields
    @SerializedName("kyb_company") val kybCompany: KybCompanySummaryRaw? = null,
    @SerializedName("kyb_registry_sub_step") val kybRegistrySubStep: String? = null,
    @SerializedName("kyb_accepted_countries") val kybAcceptedCountries: List<String>? = null,
    @SerializedName("kyb_registry_enabled_countries") val kybRegistryEnabledCountries: List<String>? = null,
    @SerializedName("kyb_required_document_groups") val kybRequiredDocumentGroups: List<String>? = null,
    @SerializedName("kyb_document_subtype_config") val kybDocumentSubtypeConfig: Map<String, KybDocSubtypeConfigRaw>? = null,
    @SerializedName("kyb_document_requirements") val kybDocumentRequirements: KybDocumentRequirements? = null,

    // KYB key people configuration
    @SerializedName("kyb_ubo_ownership_threshold") val kybUboOwnershipThreshold: Double? = null,
    @SerializedName("kyb_shareholder_ownership_threshold") val kybShareholderOwnershipThreshold: Double? = null,
    @SerializedName("kyb_key_people_prefill_from_registry") val kybKeyPeoplePrefillFromRegistry: Boolean? = null,
    @SerializedName("kyb_key_people_person_fields") val kybKeyPeoplePersonFields: List<Any>? = null,
    @SerializedName("kyb_key_people_company_fields") val kybKeyPeopleCompanyFields: List<Any>? = null,
    @SerializedName("kyb_key_people_ownership_required") val kybKeyPeopleOwnershipRequired: Boolean? = null,
    @SerializedName("kyb_role_settings") val kybRoleSettings: List<KybRoleSettingRaw>? = null,
    @SerializedName("prefilled_parties") val prefilledParties: List<KybPrefilledPartyRaw>? = null,
    @SerializedName("key_people_pending") val keyPeoplePending: List<KeyPeoplePendingRaw>? = null,
) {
    // This is a getter, not a stored value, so the raw nextStep string is converted again through
    // SessionCurrentStep.from on every read, including the several reads inside applyTo.
    val nextStepEnum: SessionCurrentStep
        get() = SessionCurrentStep.from(nextStep)

    /** True when the next step is the back side of the document. */
    val needsBackScan: Boolean
        get() = nextStepEnum == SessionCurrentStep.OCR_BACK

    // Only the two OCR steps count as an unfinished document, so any other step makes this true,
    // even one unrelated to documents.
    val isDocumentComplete: Boolean
        get() = when (nextStepEnum) {
            // For example, next_step for the back side gives OCR_BACK, and this returns false. A
            // face step falls to else and returns true.
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> false
            else -> true
        }

    // The result is built by chaining withUpdated calls on the data passed in. Fields that the
    // reply leaves null keep the values already in data. The when block applies only the fields
    // for the current step's group, and the common fields and the current step are applied
    // afterwards for every step.
    internal fun applyTo(data: SessionStepData): SessionStepData {
        // Each withUpdated call returns a SessionStepData that replaces d, so later updates build
        // on the earlier ones.
        var d = data
        when (nextStepEnum) {
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> {
                documentsAllowed?.let { d = d.withUpdatedDocumentsAllowed(DocumentsAllowed.from(it)) }
                // The ID methods are refreshed when either documentsAllowed or
                // idVerificationMethods is present. When only documentsAllowed arrived, fromMap
                // receives null, and its own handling of null decides the stored value.
                if (documentsAllowed != null || idVerificationMethods != null) {
                    d = d.withUpdatedIdVerificationMethods(CountryIdMethods.fromMap(idVerificationMethods))
                }
                // Each of these document capture options is replaced only when the reply includes
                // it.
                imageCaptureMethodsAllowed?.let { d = d.withUpdatedImageCaptureMethods(ImageCaptureMethod.fromList(it)) }
                isImageCaptureReviewScreenEnabled?.let { d = d.withUpdatedImageCaptureReviewScreenEnabled(it) }
                isDocumentSelfiePortraitMatchEnabled?.let { d = d.withUpdatedDocumentSelfiePortraitMatchEnabled(it) }
                documentAudioRecordingEnabled?.let { d = d.withUpdatedDocumentAudioRecordingEnabled(it) }
                // Within the when block, countryExpected is applied only in this OCR branch and in
                // the proof-of-address branch. For other steps it is ignored.
                countryExpected?.let { d = d.withUpdatedCountryExpected(it) }
            }
            // These four face-related steps share one set of settings.
            SessionCurrentStep.FACE, SessionCurrentStep.LIVENESS,
            SessionCurrentStep.FACE_MATCH, SessionCurrentStep.AGE_ESTIMATION -> {
                // The liveness method is stored only when LivenessMethod.from recognises the
                // string. Otherwise the previous method is kept.
                faceLivenessMethod?.let { LivenessMethod.from(it)?.let { m -> d = d.withUpdatedFaceLivenessMethod(m) } }
                facePrivacyModeEnabled?.let { d = d.withUpdatedFacePrivacyMode(it) }
                faceAudioRecordingEnabled?.let { d = d.withUpdatedFaceAudioRecordingEnabled(it) }
            }
            SessionCurrentStep.PROOF_OF_ADDRESS -> {
                // If PoaDocumentsAllowed.from returns null, the allowed proof-of-address documents
                // stay as they were.
                poaDocumentsAllowed?.let { raw ->
                    PoaDocumentsAllowed.from(raw)?.let { d = d.withUpdatedPoaDocumentsAllowed(it) }
                }
                // Each language's integer flag becomes true only when it is exactly 1. For
                // example, {"en":1,"fr":0,"de":2} gives en=true, fr=false and de=false.
                poaLanguagesAllowed?.let { raw ->
                    d = d.withUpdatedPoaLanguagesAllowed(raw.mapValues { it.value == 1 })
                }
                countryExpected?.let { d = d.withUpdatedCountryExpected(it) }
            }
            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> {
                // This is null both when the reply has no channel map and when
                // PhoneAllowedChannels.from returns null.
                val channels = phoneAllowedChannels?.let { PhoneAllowedChannels.from(it) }
                // The phone settings change only if at least one of the four values is present,
                // and any value that is absent falls back to what d already holds. For example, a
                // reply carrying only phone_max_retries=3 updates the retries and keeps the
                // number, the check attempts and the channels.
                if (channels != null || phoneNumber != null || phoneMaxRetries != null || phoneMaxCheckAttempts != null) {
                    d = d.withUpdatedPhoneConfig(
                        phoneNumber ?: d.phoneNumber,
                        phoneMaxRetries ?: d.phoneMaxRetries,
                        phoneMaxCheckAttempts ?: d.phoneMaxCheckAttempts,
                        channels ?: d.phoneAllowedChannels,
                    )
                }
            }
            // The three email settings are updated independently of one another.
            SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> {
                emailAddress?.let { d = d.withUpdatedEmail(it) }
                onlyCorporateEmailsAllowed?.let { d = d.withUpdatedOnlyCorporateEmailsAllowed(it) }
                emailAlphanumericCode?.let { d = d.withUpdatedEmailAlphanumericCode(it) }
            }
            SessionCurrentStep.DOCUMENT_AI -> {
                // Only the document list is copied into the step data. The status, the uploaded
                // and required key lists, and the rejection stay on this response object.
                documentAiDocuments?.let { d = d.withUpdatedDocumentAiDocuments(DocumentAiDocument.from(it)) }
            }
            SessionCurrentStep.QUESTIONNAIRE -> {
                // The questionnaire is localised with the SDK language code read at the moment
                // applyTo runs.
                questionnaire?.let { raw ->
                    d = d.withUpdatedQuestionnaire(Questionnaire.from(raw, DiditSdk.getLanguageCode()))
                }
            }
            // All four KYB steps receive the same company, registry and document settings.
            SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_DOCUMENTS,
            SessionCurrentStep.KYB_KEY_PEOPLE, SessionCurrentStep.KYB_COMPANY_AML -> {
                kybCompany?.let { d = d.withUpdatedKybCompany(it) }
                kybRegistrySubStep?.let { d = d.withUpdatedKybRegistrySubStep(it) }
                kybAcceptedCountries?.let { d = d.withUpdatedKybAcceptedCountries(it) }
                kybRegistryEnabledCountries?.let { d = d.withUpdatedKybRegistryEnabledCountries(it) }
                kybRequiredDocumentGroups?.let { d = d.withUpdatedKybRequiredDocumentGroups(it) }
                kybDocumentSubtypeConfig?.let { d = d.withUpdatedKybDocumentSubtypeConfig(it) }
                kybDocumentRequirements?.let { d = d.withUpdatedKybDocumentRequirements(it) }
                kybRoleSettings?.let { d = d.withUpdatedKybRoleSettings(it) }
                // Each raw prefilled party is converted separately, and the converted list
                // replaces the stored one as a whole.
                prefilledParties?.let { d = d.withUpdatedKybPrefilledParties(it.map { p -> KybPrefilledParty.from(p) }) }
                // The key-people settings are merged the same way as the phone settings: the
                // update runs if any of the six values is present, and each missing value keeps
                // the one already in d.
                if (kybUboOwnershipThreshold != null || kybShareholderOwnershipThreshold != null ||
                    kybKeyPeoplePrefillFromRegistry != null || kybKeyPeoplePersonFields != null ||
                    kybKeyPeopleCompanyFields != null || kybKeyPeopleOwnershipRequired != null
                ) {
                    d = d.withUpdatedKybKeyPeopleConfig(
                        kybUboOwnershipThreshold ?: d.kybUboOwnershipThreshold,
                        kybShareholderOwnershipThreshold ?: d.kybShareholderOwnershipThreshold,
                        kybKeyPeoplePrefillFromRegistry ?: d.kybKeyPeoplePrefillFromRegistry,
                        kybKeyPeoplePersonFields ?: d.kybKeyPeoplePersonFields,
                        kybKeyPeopleCompanyFields ?: d.kybKeyPeopleCompanyFields,
                        kybKeyPeopleOwnershipRequired ?: d.kybKeyPeopleOwnershipRequired,
                    )
                }
            }
            else -> Unit
        }

        // Common fields
        keyPeoplePending?.let { d = d.withUpdatedKeyPeoplePending(it.map { kp -> KeyPeoplePending.from(kp) }) }
        // From this point on, fields are applied whatever the step is, so NFC, environment and
        // country values also reach the data during non-document steps and steps handled by else.
        mrzKey?.let { d = d.withUpdatedMrzKey(it) }
        allowNfcSkip?.let { d = d.withUpdatedAllowNfcSkip(it) }
        environment?.let { d = d.withUpdatedEnvironment(it) }
        sandboxScenario?.let { d = d.withUpdatedSandboxScenario(it) }
        // The document type changes only when DocumentType.fromApiString recognises the backend
        // string.
        documentType?.let { DocumentType.fromApiString(it)?.let { dt -> d = d.withUpdatedDocumentType(dt) } }
        country?.let { d = d.withUpdatedCountry(it) }
        // The current step is always recorded, including for steps handled by else, and this
        // happens after all the step-specific updates.
        d = d.withUpdatedCurrentStep(nextStepEnum)
        // The session status is updated only when SessionStatus.fromJsonValue maps the string. A
        // value it does not recognise leaves the previous status.
        status?.let { dbStatus ->
            SessionStatus.fromJsonValue(dbStatus)?.let { d = d.withUpdatedStatus(it) }
        }

        // The returned data carries every update, and the data passed in is never reassigned here.
        return d
    }
}
