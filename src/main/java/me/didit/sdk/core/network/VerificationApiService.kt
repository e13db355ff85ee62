package me.didit.sdk.core.network

import me.didit.sdk.features.sandbox.SandboxArmPayload
import me.didit.sdk.features.sandbox.SandboxArmResponseRaw
import me.didit.sdk.features.sandbox.SandboxCatalogRaw
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.SessionCreationResponse
import me.didit.sdk.models.session.SessionStepRaw

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * API service for session management.
 */
internal interface VerificationApiService {

    /**
     * Creates a session on the server.
     */
    @POST
    suspend fun createSession(
        @Url url: String,
        @Query("device_id") deviceId: String,
        @Body payload: SessionCreationPayload,
    ): Response<SessionCreationResponse>

    /**
     * Fetches the step currently active in the session.
     */
    @GET("/v1/session/current-step/")
    suspend fun getSessionStep(
        @Query("lang") lang: String? = null,
    ): Response<SessionStepRaw>

    /**
     * Catalog of the available sandbox scenarios.
     */
    @GET("/v1/sandbox/scenarios/")
    suspend fun getSandboxScenarios(): Response<SandboxCatalogRaw>

    /**
     * Arms a sandbox scenario.
     */
    @POST
    suspend fun armSandboxScenario(
        @Url url: String,
        @Body payload: SandboxArmPayload,
    ): Response<SandboxArmResponseRaw>
}
