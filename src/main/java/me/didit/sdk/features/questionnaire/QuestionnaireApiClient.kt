/*
 * Turns a map of questionnaire answers into a multipart form, encodes each answer according to its
 * matching question's type, and adds device fingerprint parts and headers. It then posts the form
 * on the IO dispatcher and converts the reply into a Result of NextStepResponse. Non-2xx replies,
 * a missing body and any thrown exception all become Result.failure instead of propagating to the
 * caller. One Gson instance and one OkHttp client are held by the object and reused by every
 * submission.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiErrorBody
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Submits questionnaire answers to POST /v2/questionnaire/submit/
 * using multipart/form-data with Session-Token header.
 *
 * File uploads follow the server convention:
 *   {question_key}__{index}           → file
 *   {question_key}__{index}_mimetype  → MIME type
 *   {question_key}__{index}_password  → password (optional)
 */
object QuestionnaireApiClient {

    /**
     * Shared by the encoding of answer values into JSON form fields and the parsing of the reply.
     */
    private val gson = Gson()
    /**
     * A single client instance lets OkHttp pool connections across submissions.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Returns success only for a 2xx status with a body, parsed as NextStepResponse. Otherwise it
     * returns an ApiException carrying the status code, or the caught exception.
     */
    suspend fun submitQuestionnaire(
        sessionToken: String,
        questionnaireId: String,
        answers: Map<String, QuestionnaireAnswerValue>,
        questionsMap: Map<String, QuestionnaireQuestion>,
        context: Context,
    ): Result<NextStepResponse> = withContext(Dispatchers.IO) {
        try {
            val url = ApiConfig.url("/v2/questionnaire/submit/")

            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

            // Add locale
            multipartBuilder.addFormDataPart("locale", DiditSdk.getBaseLanguageCode())

            // Build form fields from answers
            for ((key, answer) in answers) {
                // Answers whose key has no question in questionsMap are skipped silently, so a key
                // mismatch drops that field rather than failing the request.
                val question = questionsMap[key] ?: continue

                when (question.type) {
                    QuestionType.IMAGE,
                    QuestionType.FILE_UPLOAD -> {
                        if (answer is QuestionnaireAnswerValue.Files) {
                            // Example: key "proof" with two files yields parts proof__0 and
                            // proof__0_mimetype, then proof__1 and proof__1_mimetype. An empty
                            // list adds nothing, as does an answer that is not Files.
                            answer.value.forEachIndexed { index, file ->
                                val fieldName = "${key}__$index"
                                multipartBuilder.addFormDataPart(
                                    fieldName,
                                    file.fileName,
                                    file.data.toRequestBody(file.mimeType.toMediaType()),
                                )
                                multipartBuilder.addFormDataPart("${fieldName}_mimetype", file.mimeType)
                                val password = file.password
                                // The password part is only added for files that carry one.
                                if (password != null) {
                                    multipartBuilder.addFormDataPart("${fieldName}_password", password)
                                }
                            }
                        }
                    }
                    QuestionType.PHONE -> {
                        if (answer is QuestionnaireAnswerValue.Phone) {
                            // Sent as a JSON string in a plain field, shaped
                            // {"value":{"countryCode":…,"callingCode":…,"number":…}}.
                            val phoneJson = gson.toJson(
                                mapOf("value" to mapOf(
                                    "countryCode" to answer.value.countryCode,
                                    "callingCode" to answer.value.callingCode,
                                    "number" to answer.value.number,
                                ))
                            )
                            multipartBuilder.addFormDataPart(key, phoneJson)
                        }
                    }
                    QuestionType.COUNTRY -> {
                        // An empty country answer adds no field at all.
                        if (answer is QuestionnaireAnswerValue.Text && answer.value.isNotEmpty()) {
                            // Uses the three-letter code when the lookup finds one. If it returns
                            // null, the value is sent exactly as entered.
                            val alpha3 = CountryUtils.alpha2ToAlpha3(answer.value) ?: answer.value
                            val json = gson.toJson(mapOf("value" to alpha3))
                            multipartBuilder.addFormDataPart(key, json)
                        }
                    }
                    QuestionType.ADDRESS -> {
                        if (answer is QuestionnaireAnswerValue.Address) {
                            // Same fallback as the country question: an unmapped code is sent
                            // unchanged inside the address JSON.
                            val country3 = CountryUtils.alpha2ToAlpha3(answer.value.country) ?: answer.value.country
                            val json = gson.toJson(mapOf(
                                "value" to mapOf(
                                    "street" to answer.value.street,
                                    "streetExtraInfo" to answer.value.streetExtraInfo,
                                    "city" to answer.value.city,
                                    "state" to answer.value.state,
                                    "postalCode" to answer.value.postalCode,
                                    "country" to country3,
                                )
                            ))
                            multipartBuilder.addFormDataPart(key, json)
                        }
                    }
                    else -> {
                        // All remaining types go through toSubmissionValue. A null result omits
                        // the field.
                        val submissionValue = answer.toSubmissionValue(question) ?: continue
                        val jsonValue = gson.toJson(submissionValue)
                        multipartBuilder.addFormDataPart(key, jsonValue)
                    }
                }
            }

            // Fingerprint parts must be added before build(), because the body is fixed once
            // built.
            DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

            val requestBody = multipartBuilder.build()
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Session-Token", sessionToken)
            // Fingerprint headers are applied to the same builder before the request is built.
            val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[QuestionnaireApiClient] Submitting questionnaire $questionnaireId to $url")
            }

            // execute() blocks the thread, which is acceptable here only because withContext has
            // moved this work onto Dispatchers.IO.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // A successful status with a null body falls through to the failure branch.
            if (response.isSuccessful && responseBody != null) {
                // Malformed JSON makes Gson throw, and the catch below turns that into a failure.
                val nextStep = gson.fromJson(responseBody, NextStepResponse::class.java)
                Result.success(nextStep)
            } else {
                // The message is derived from the error body together with the status code.
                val errorMessage = ApiErrorBody.message(responseBody, response.code)
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[QuestionnaireApiClient] ${response.code}: $responseBody")
                }
                Result.failure(ApiException(response.code, errorMessage))
            }
        } catch (e: Exception) {
            // Network errors, an invalid MIME string rejected by toMediaType, and parse errors all
            // end up here and are returned as failure rather than thrown.
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[QuestionnaireApiClient] Exception: ${e.message}")
            }
            Result.failure(e)
        }
    }
}
