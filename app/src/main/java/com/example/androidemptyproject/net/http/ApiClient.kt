/*
 * Sends JSON POSTs and folds every outcome into a Result: the body's code, msg and data on a
 * reply, or a failure carrying the exception's message. All calls share one lazily built OkHttp
 * client, and the server comes from a system property when set, else from ApiConfig.
 */
package com.example.androidemptyproject.net.http

import android.content.Context
import android.content.pm.ApplicationInfo
import com.example.androidemptyproject.net.api.ApiConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The app's HTTP side: JSON posts through OkHttp with ApiConfig's timeouts and common headers. */
object ApiClient {

    /** Points the client at another server, e.g. a local stand-in. */
    const val BASE_URL_PROPERTY = "api.base.url"

    /**
     * Built on first use and shared by every request, so its connection pool, timeouts and
     * interceptor apply to all calls.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(CommonHeaderInterceptor())
            .build()
    }

    fun baseUrl(context: Context): String = System.getProperty(BASE_URL_PROPERTY)
        ?: ApiConfig.currentBaseUrl(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

    /** The server's answer: success by ApiConfig.isSuccessV2, its message and its data object. */
    data class Result(val success: Boolean, val message: String, val data: JSONObject?)

    suspend fun post(context: Context, path: String, body: JSONObject): Result = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(baseUrl(context).trimEnd('/') + "/" + path)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response even when parsing throws; an empty or non-JSON body makes
            // JSONObject throw, which runCatching turns into a failed Result.
            http.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty())
                // Success is read from the body alone, not the HTTP status; an absent code reaches
                // isSuccessV2 as null.
                val code = if (json.has("code")) json.getInt("code") else null
                Result(ApiConfig.isSuccessV2(code), json.optString("msg"), json.optJSONObject("data"))
            }
        }.getOrElse { Result(false, it.message ?: it.javaClass.simpleName, null) }
    }
}
