package com.brilelia.stubs.verification

import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/** An answer other than success, carried to the client as `{"detail": message}`. */
class HttpError(val status: Int, message: String) : Exception(message)

fun jsonResponse(status: Int, body: Any?): MockResponse =
    MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(json(body))

/** A map (with nested maps and lists) as JSON text. */
internal fun json(body: Any?): String = JSONObject.wrap(body).toString()

/** A received request with the readers the areas share. */
class Call(val request: RecordedRequest) {
    val method: String = request.method.orEmpty()
    val url: HttpUrl = request.requestUrl ?: throw HttpError(400, "Bad request.")
    val path: String = url.encodedPath

    private val body: ByteArray by lazy { request.body.readByteArray() }

    fun header(name: String): String? = request.getHeader(name)

    fun query(name: String): String? = url.queryParameter(name)

    /** Groups of [pattern] when the method and whole path match, else null. */
    fun match(method: String, pattern: String): List<String>? =
        if (this.method != method) null else Regex(pattern).matchEntire(path)?.groupValues?.drop(1)

    fun json(): JSONObject = try {
        JSONObject(body.decodeToString())
    } catch (e: Exception) {
        throw HttpError(400, "Invalid JSON body.")
    }

    /** The parts of a multipart form: text fields by name, and files by name as (file name, bytes). */
    fun form(): Form {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "Expected a multipart form.")
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
        val fileParts = mutableListOf<Pair<String, Pair<String, ByteArray>>>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (fileName != null) {
                    files[name] = fileName to bytes
                    fileParts += name to (fileName to bytes)
                } else {
                    fields[name] = bytes.decodeToString()
                }
            }
        }
        return Form(fields, files, fileParts)
    }
}

/** [files] keeps the last file of each name; [fileParts] every file part in order, as (name, (file name, bytes)). */
class Form(
    val fields: Map<String, String>,
    val files: Map<String, Pair<String, ByteArray>>,
    val fileParts: List<Pair<String, Pair<String, ByteArray>>> = emptyList(),
)
