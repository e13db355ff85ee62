/*
 * Sends JSON requests to the exchange API and uploads payment-proof screenshots, using one OkHttp
 * setup that keeps only selected registration cookies. `request` resolves a path against the HTTPS
 * base and can attach the stored session token as a bearer header. It then reads a size-bounded
 * body, records the server Date, and turns any failure into ApiException. Both methods read the
 * shared NativeSessionStore, and clear the stored session on a 401 only while it still holds the
 * token that was sent.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.AccountReadEpoch
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.data.NativeHttp
import com.brilelia.nativeapp.data.awaitBoundedBody
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

class SpotApi(
    private val session: NativeSessionStore,
    baseUrl: String = "https://api.exchange.example/webapi/v1/"
) {
    /**
     * The cookie list is shared by both jar callbacks and guarded by its own monitor.
     */
    private val base=baseUrl.toHttpUrl(); private val cookies=mutableListOf<Cookie>()
    // Only registration and social-login cookies are kept, replacing any earlier cookie of the same name.
    private val http=spotHttpBuilder().cookieJar(object:CookieJar{
        override fun saveFromResponse(url:HttpUrl,values:List<Cookie>){synchronized(cookies){values.filter{it.name=="gabbarRegistration"||it.name=="gabbar-registration"||it.name=="gabbarRegistrationEmail"||it.name=="gabbarSocialPending"||it.name.startsWith("gabbarSocialStart-")}.forEach{c->cookies.removeAll{it.name==c.name};cookies.add(c)}}}
        // Expired cookies stay in the list but are filtered out on each load.
        override fun loadForRequest(url:HttpUrl)=synchronized(cookies){cookies.filter{it.expiresAt>System.currentTimeMillis()&&it.matches(url)}}
    }).build()
    /**
     * Shares the pool and cookie jar of http but allows 35 seconds; only paths under the mobile
     * auth prefix use it.
     */
    private val authHttp=http.newBuilder().readTimeout(35,TimeUnit.SECONDS).callTimeout(35,TimeUnit.SECONDS).build()

    init{require(base.isHttps)}
    suspend fun request(path:String,body:JSONObject?=null,private:Boolean=false,expectedSessionToken:String?=null):JSONObject=withContext(Dispatchers.IO){
        // With the default base, "orders" resolves to .../webapi/v1/orders. Any result on another
        // host, scheme or port is rejected, so the bearer token only reaches the base origin.
        val url=requireNotNull(base.resolve(path)); require(url.host==base.host&&url.scheme==base.scheme&&url.port==base.port)
        val req=Request.Builder().url(url).header("Accept","application/json")
        if(private){
            val token=session.read("session")?.optString("sessionToken")?.takeIf{it.isNotBlank()}?:throw ApiException(401,"Login to Trade")
            // Lets a caller pin the token it started with, so a meanwhile account switch fails
            // with 409 before anything is sent.
            if(expectedSessionToken!=null&&token!=expectedSessionToken)throw ApiException(409,"Account changed. Start again.")
            req.header("Authorization","Bearer $token")
        }
        if(body!=null)req.post(spotWriteBody(body.toString()))
        // Authenticated writes invalidate cached account reads before and after the call.
        val marketSensitive=private&&body!=null
        if(marketSensitive)AccountReadEpoch.invalidate()
        try{
        val engineClient=if(url.encodedPath.startsWith("/webapi/v2/mobile/auth/"))authHttp else http
        val payload=engineClient.newCall(req.build()).awaitBoundedBody()
        payload.headers.getDate("Date")?.let{SpotServerClock.update(it.time)}
        // Compares against the token actually sent, so a late 401 does not clear a session that
        // was replaced in between.
        if(private&&payload.code==401&&session.read("session")?.optString("sessionToken")==req.build().header("Authorization")?.removePrefix("Bearer "))session.clear("session")
        val json=try{JSONObject(payload.body)}catch(_:Exception){throw ApiException(payload.code,"Server response unavailable (${payload.code}). Retry.")}
        // Status must be the boolean true. The message falls back from message to msg to a default
        // and is cut to 200 characters. An integer Retry-After header wins; otherwise JSON
        // retryAfter is used only when positive.
        if(!payload.successful||json.opt("status")!=true)throw ApiException(payload.code,json.optString("message",json.optString("msg","Request rejected")).take(200),payload.headers["Retry-After"]?.toIntOrNull()?:json.optInt("retryAfter")
            .takeIf { retryAfter -> retryAfter > 0 })
        json
        } finally {
            if (marketSensitive) AccountReadEpoch.invalidate()
        }
    }

    /**
     * Returns the location of the first stored item. A token differing from the stored one ends in
     * ApiException 409, thrown from the require message block.
     */
    suspend fun paymentProof(bytes:ByteArray,mime:String,token:String):String=withContext(Dispatchers.IO){
        require(bytes.isNotEmpty()&&bytes.size<=5*1024*1024&&mime in listOf("image/png","image/jpeg")){"Choose a PNG or JPEG screenshot up to 5 MB."}
        require(session.read("session")?.optString("sessionToken")==token){throw ApiException(409,"Account changed. Start again.")}
        val body=MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("images[]",if(mime=="image/png")"proof.png"else"proof.jpg",bytes.toRequestBody(mime.toMediaType())).build()
        val expiring=object:RequestBody(){override fun contentType()=body.contentType();override fun contentLength()=body.contentLength();override fun writeTo(sink:BufferedSink)=body.writeTo(sink);override fun isOneShot()=true}
        val request=Request.Builder().url(requireNotNull(base.resolve("wallet/payment-proof"))).header("Authorization","Bearer $token").post(expiring).build()
        http.newCall(request).execute().use{r->
            if(r.code==401&&session.read("session")?.optString("sessionToken")==token)session.clear("session")
            // request(2_000_001) is true only when that many bytes arrive, so bodies over
            // 2,000,000 bytes fail before parsing.
            val source=requireNotNull(r.body).source(); if(source.request(2_000_001L))throw IOException("Response too large")
            val json=JSONObject(source.readUtf8()); require(r.isSuccessful&&json.opt("status")==true){throw ApiException(r.code,json.optString("message","Upload failed"))}
            json.getJSONArray("data").getJSONObject(0).getString("location")
        }
    }
}

fun spotHttpBuilder(): OkHttpClient.Builder = NativeHttp.publicClient.newBuilder()
    .callTimeout(15, TimeUnit.SECONDS).followRedirects(false).retryOnConnectionFailure(true)

/**
 * Wraps JSON in a one-shot body, so OkHttp's connection-failure retry does not replay a write once
 * sending has started.
 */
fun spotWriteBody(json: String): RequestBody {
    val body = json.toRequestBody("application/json".toMediaType())
    return object : RequestBody() {
        override fun contentType() = body.contentType()
        override fun contentLength() = body.contentLength()
        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
        override fun isOneShot() = true
    }
}
