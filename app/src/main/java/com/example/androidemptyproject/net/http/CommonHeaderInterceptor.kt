/*
 * OkHttp interceptor that copies every outgoing request and sets a fixed User-Agent. It adds a
 * Bearer Authorization header when a token is stored, then forwards the copy down the chain.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 所有请求统一带 UA；有 token 则注入 Bearer。
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any value the caller already set under that name.
        val builder = original.newBuilder()
            .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)

        UserPrefs.getAccessToken()?.let { token ->
            if (token.isNotEmpty()) {
                builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + token)
            }
        }
        return chain.proceed(builder.build())
    }
}
