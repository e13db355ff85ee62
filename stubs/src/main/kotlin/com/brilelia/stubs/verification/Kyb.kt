package com.brilelia.stubs.verification

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** A company in the stub's registry. [country] is alpha-2, with the state for the US (`US-DE`). */
class RegistryCompany(
    val name: String,
    val country: String,
    val registrationNumber: String,
    val type: String,
    val status: String,
    val incorporationDate: String,
    val address: String,
    /** Officers as (name, role, designation). */
    val officers: List<Triple<String, String, String>> = emptyList(),
    /** Beneficial owners as (name, entity type, ownership fraction). */
    val owners: List<Triple<String, String, Double>> = emptyList(),
)

/**
 * Business verification (KYB): company search in a small registry the stub holds, selection,
 * submission of the confirmed (or hand-entered) company, company documents and key people.
 * Countries without a registry entry answer `kyb_registry_country_unsupported`, which sends the SDK
 * to manual entry. Documents fill the workflow's `kyb_required_document_groups` in order; the
 * session moves on once each group has one readable document (PDF, JPEG, PNG or WebP).
 */
class KybArea(private val sessions: Sessions) : Area {

    val registry = mutableListOf(
        RegistryCompany(
            "Brilelia Exchange Ltd", "GB", "12345678", "Private limited company", "active", "2019-03-14",
            "1 King William Street, London EC4N 7AR",
            officers = listOf(Triple("Asha Menon", "director", "Director"), Triple("Tom Reed", "secretary", "Company secretary")),
            owners = listOf(Triple("Asha Menon", "person", 0.6), Triple("Gabbar Holdings Ltd", "company", 0.4)),
        ),
        RegistryCompany(
            "Brilelia Labs Ltd", "GB", "87654321", "Private limited company", "dissolved", "2016-07-01",
            "20 Old Street, London EC1V 9AB",
        ),
        RegistryCompany(
            "Acme Widgets Inc", "US-DE", "5512345", "Corporation", "active", "2011-05-20",
            "251 Little Falls Drive, Wilmington, DE 19808",
            officers = listOf(Triple("Jane Cole", "director", "Chief executive officer")),
            owners = listOf(Triple("Jane Cole", "person", 1.0)),
        ),
        RegistryCompany(
            "Nordlicht GmbH", "DE", "HRB 123456", "GmbH", "active", "2008-11-03", "Friedrichstraße 10, 10117 Berlin",
            officers = listOf(Triple("Lena Vogel", "director", "Geschäftsführerin")),
            owners = listOf(Triple("Lena Vogel", "person", 0.75), Triple("Max Vogel", "person", 0.25)),
        ),
    )

    private class SessionKyb {
        /** The last search's hits by kyb_response_id. */
        var results: Map<String, RegistryCompany> = emptyMap()
        var lastSearch: Map<String, Any?>? = null
        var selected: RegistryCompany? = null
        var company: JSONObject? = null
        /** Readable documents received, each with the group it was counted for. */
        val documents = mutableListOf<Pair<String, String>>()
        var parties: JSONArray? = null
    }

    private val state = ConcurrentHashMap<String, SessionKyb>()

    /** The company data the session submitted (null before the submit). */
    fun submittedCompany(session: Session): JSONObject? = state[session.id]?.company

    /** Documents the session uploaded, as (file name, group). */
    fun documents(session: Session): List<Pair<String, String>> = state[session.id]?.documents.orEmpty()

    /** The key people the session submitted (null before the submit). */
    fun parties(session: Session): JSONArray? = state[session.id]?.parties

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/kyb/search/")?.let { return search(call) }
        call.match("GET", "/v1/kyb/search/status/")?.let {
            val kyb = kyb(at(call, "KYB_REGISTRY"))
            return jsonResponse(200, kyb.lastSearch ?: throw HttpError(404, "No search was made."))
        }
        call.match("POST", "/v1/kyb/select/")?.let { return select(call) }
        call.match("POST", "/v1/kyb/submit/")?.let { return submit(call) }
        call.match("POST", "/v1/kyb/documents/")?.let { return documents(call) }
        call.match("POST", "/v1/kyb/key-people/")?.let { return keyPeople(call) }
        return null
    }

    private fun kyb(session: Session) = state.getOrPut(session.id) { SessionKyb() }

    private fun at(call: Call, step: String): Session =
        sessions.authorize(call).also { if (it.currentStep != step) throw HttpError(400, "The session is not at $step.") }

    private fun normalized(value: String) = value.lowercase().filter { it.isLetterOrDigit() }

    private fun search(call: Call): MockResponse {
        val session = at(call, "KYB_REGISTRY")
        val body = call.json()
        val country = body.optString("country").trim().uppercase()
        if (country.isEmpty()) throw HttpError(400, "country is required.")
        val name = body.optString("company_name").trim()
        val number = body.optString("registration_number").trim()
        if (name.length < 3 && number.isEmpty()) throw HttpError(400, "Give a company name of 3 characters or more, or a registration number.")
        // A US search names a state; a registry of the country alone covers every state.
        val covered = registry.filter { it.country == country || it.country.substringBefore('-') == country }
        if (covered.isEmpty()) {
            return jsonResponse(422, mapOf("detail" to "No company registry covers $country.", "code" to "kyb_registry_country_unsupported"))
        }
        val byNumber = number.isNotEmpty() && covered.any { normalized(it.registrationNumber) == normalized(number) }
        val hits = if (byNumber) {
            covered.filter { normalized(it.registrationNumber) == normalized(number) }
        } else {
            covered.filter { name.length >= 3 && normalized(it.name).contains(normalized(name)) }
        }
        val kyb = kyb(session)
        kyb.results = hits.associateBy { UUID.randomUUID().toString() }
        kyb.lastSearch = mapOf(
            "companies" to kyb.results.map { (id, c) ->
                mapOf("kyb_response_id" to id, "name" to c.name, "registration_number" to c.registrationNumber, "status" to c.status, "type" to c.type)
            },
            "pagination" to mapOf("page" to 1, "page_size" to hits.size, "total" to hits.size),
            "search_status" to "completed",
            "search_resolved" to true,
            "searched_by" to if (byNumber) "registration_number" else "company_name",
        )
        return jsonResponse(200, kyb.lastSearch)
    }

    private fun select(call: Call): MockResponse {
        val session = at(call, "KYB_REGISTRY")
        val kyb = kyb(session)
        val id = call.json().optString("kyb_response_id")
        val company = kyb.results[id] ?: throw HttpError(404, "Unknown kyb_response_id.")
        kyb.selected = company
        // A resumed session returns to the confirmation of this company.
        session.stepData["kyb_registry_sub_step"] = "confirmation"
        session.stepData["kyb_company"] = mapOf(
            "company_name" to company.name,
            "registration_number" to company.registrationNumber,
            "country_code" to company.country.substringBefore('-'),
            "is_from_registry" to true,
            "status" to company.status,
        )
        return jsonResponse(200, mapOf(
            "uuid" to UUID.randomUUID().toString(),
            "node_id" to "kyb_registry",
            "company_name" to company.name,
            "registration_number" to company.registrationNumber,
            "country_code" to company.country.substringBefore('-'),
            "region" to company.country.substringAfter('-', "").ifEmpty { null },
            "status" to company.status,
            "company_type" to company.type,
            "incorporation_date" to company.incorporationDate,
            "registered_address" to company.address,
            "is_from_registry" to true,
            "fetch_status" to "completed",
            "registry_status" to company.status,
            "data_resolved" to true,
            "officers" to company.officers.map { (name, role, designation) ->
                mapOf("uuid" to UUID.randomUUID().toString(), "name" to name, "designation" to designation, "role" to role, "is_active" to true)
            },
            "beneficial_owners" to company.owners.map { (name, type, share) ->
                mapOf("name" to name, "entity_type" to type, "roles" to listOf("ubo"), "effective_ownership_percent" to share, "is_active" to true)
            },
            "addresses" to listOf(mapOf("type" to "registered", "address" to company.address, "country_code" to company.country.substringBefore('-'))),
            "registry_data" to mapOf("incorporation_date" to company.incorporationDate),
            "is_editable" to true,
        ))
    }

    private fun submit(call: Call): MockResponse {
        val session = at(call, "KYB_REGISTRY")
        val company = call.json().optJSONObject("company_data") ?: throw HttpError(400, "company_data is required.")
        for (field in listOf("company_name", "country_code")) {
            if (company.optString(field).isBlank()) throw HttpError(400, "company_data.$field is required.")
        }
        if (!company.isNull("email") && !company.optString("email").matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
            throw HttpError(400, "company_data.email is not a valid email address.")
        }
        val kyb = kyb(session)
        kyb.company = company
        session.stepData.remove("kyb_registry_sub_step")
        session.stepData["kyb_company"] = mapOf(
            "company_name" to company.getString("company_name"),
            "registration_number" to company.optString("registration_number").ifEmpty { null },
            "country_code" to company.getString("country_code"),
            "region" to company.optString("region").ifEmpty { null },
            "company_type" to company.optString("company_type").ifEmpty { null },
            "incorporation_date" to company.optString("incorporation_date").ifEmpty { null },
            "registered_address" to company.optString("legal_address").ifEmpty { null },
            "is_from_registry" to (kyb.selected?.name == company.getString("company_name")),
        ).filterValues { it != null }
        return jsonResponse(200, sessions.advance(session))
    }

    private fun documents(call: Call): MockResponse {
        val session = at(call, "KYB_DOCUMENTS")
        val files = call.form().fileParts.filter { it.first == "documents" }.map { it.second }
        if (files.isEmpty()) throw HttpError(400, "No documents were sent.")
        files.forEach { (name, data) -> if (documentType(data) == null) throw HttpError(400, "$name is not a PDF, JPEG, PNG or WebP file.") }
        @Suppress("UNCHECKED_CAST")
        val required = session.workflow.config["kyb_required_document_groups"] as? List<String> ?: emptyList()
        val kyb = kyb(session)
        val counts = synchronized(kyb) {
            files.forEach { (name, _) ->
                val group = required.firstOrNull { g -> kyb.documents.none { it.second == g } } ?: "OTHER"
                kyb.documents += name to group
            }
            kyb.documents.groupingBy { it.second }.eachCount()
        }
        val complete = required.all { (counts[it] ?: 0) > 0 }
        val nextStep = if (complete) sessions.advance(session)["next_step"] else session.currentStep
        return jsonResponse(200, mapOf(
            "document_status" to if (complete) "complete" else "pending",
            "required_document_groups" to required,
            "document_groups" to counts.mapValues { (_, n) -> mapOf("total" to n, "approved" to n, "pending" to 0, "other" to 0) },
            "next_step" to nextStep,
            "valid" to true,
        ))
    }

    /** The file's type from its first bytes, or null for any other content. */
    private fun documentType(data: ByteArray): String? {
        fun starts(vararg bytes: Int) = data.size >= bytes.size && bytes.indices.all { data[it] == bytes[it].toByte() }
        return when {
            starts(0x25, 0x50, 0x44, 0x46) -> "application/pdf"
            starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            starts(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            data.size >= 12 && String(data, 0, 4) == "RIFF" && String(data, 8, 4) == "WEBP" -> "image/webp"
            else -> null
        }
    }

    private fun keyPeople(call: Call): MockResponse {
        val session = at(call, "KYB_KEY_PEOPLE")
        val parties = call.json().optJSONArray("parties") ?: throw HttpError(400, "parties is required.")
        var representatives = 0
        for (i in 0 until parties.length()) {
            val party = parties.getJSONObject(i)
            val company = when (party.optString("entity_type")) {
                "company" -> true
                "person" -> false
                else -> throw HttpError(400, "parties[$i].entity_type must be person or company.")
            }
            val name = party.optString(if (company) "company_name" else "full_name")
            if (name.isBlank()) throw HttpError(400, "parties[$i] has no name.")
            val role = party.optString("role")
            if (!company && role.isBlank()) throw HttpError(400, "parties[$i].role is required.")
            val ownership = party.optDouble("ownership_percent", 0.0)
            if (ownership < 0 || ownership > 100) throw HttpError(400, "parties[$i].ownership_percent must be between 0 and 100.")
            if (!company && role !in setOf("ubo", "shareholder")) representatives++
        }
        if (representatives == 0) throw HttpError(400, "At least one representative is required.")
        kyb(session).parties = parties
        // Parties whose role needs KYC verify themselves through a link; until they have, the
        // session awaits them.
        val pending = (0 until parties.length()).map { parties.getJSONObject(it) }.filter { requiresKyc(session, it) }.map { party ->
            val company = party.optString("entity_type") == "company"
            val uuid = UUID.randomUUID().toString()
            mapOf(
                "uuid" to uuid,
                "entity_type" to party.optString("entity_type"),
                "name" to party.optString(if (company) "company_name" else "full_name"),
                "role" to party.optString("role").ifEmpty { null },
                "position" to party.optString("position").ifEmpty { null },
                "nationality" to party.optString("nationality").ifEmpty { null },
                "ownership_percent" to party.optDouble("ownership_percent", 0.0),
                "status" to "pending",
                "sub_flow" to if (company) "KYB" else "KYC",
                "verification_link" to "https://${VerificationBackend.WEB_HOST}/party/$uuid",
                "email_sent" to party.optString("email").isNotBlank(),
            )
        }
        val body = sessions.advance(session)
        if (pending.isEmpty()) return jsonResponse(200, body)
        session.status = "Awaiting User"
        session.stepData["key_people_pending"] = pending
        return jsonResponse(200, body + mapOf("status" to "Awaiting User", "key_people_pending" to pending))
    }

    /** Whether the party must verify itself: unless skipped, as its role's setting says (KYC when the role has none). */
    private fun requiresKyc(session: Session, party: JSONObject): Boolean {
        if (party.optBoolean("skip_verification")) return false
        @Suppress("UNCHECKED_CAST")
        val settings = session.workflow.config["kyb_role_settings"] as? List<Map<String, Any?>> ?: return true
        val setting = settings.firstOrNull { it["role"] == party.optString("role") } ?: return true
        return setting["enabled"] != false && setting["require_kyc"] != false
    }
}
