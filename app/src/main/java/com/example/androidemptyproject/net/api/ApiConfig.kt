/*
 * Holds the network layer's constants: base URLs, header names, timeouts and response success
 * codes. It also has helpers that classify a response code and pick a base URL by build type. The
 * header constants are read by CommonHeaderInterceptor. isSuccessV2 accepts 0, 1 or 200, while
 * isSuccessV2Strict accepts only 1.
 */
package com.example.androidemptyproject.net.api

/**
 * 网络层常量与产品根地址。
 */
object ApiConfig {

    /** 正式环境 */
    const val RELEASE_BASE_URL = "https://api.sample-host.example/api/"

    /**
     * Refers to RELEASE_BASE_URL declared above. Debug builds reach DEBUG_BASE_URL only through
     * currentBaseUrl.
     */
    const val BASE_URL = RELEASE_BASE_URL

    /** 开发环境（当前与正式环境相同） */
    const val DEBUG_BASE_URL = "https://api.sample-host.example/api/"

    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_USER_AGENT = "User-Agent"

    const val USER_AGENT_DEFAULT = "AndroidEmptyProject/1.0 (com.sample.anglerkit; Android)"

    const val BEARER_PREFIX = "Bearer "

    /**
     * 统一 JSON 响应成功码：
     * - 旧口径：`code == 0`
     * - 新口径：`code == 1`
     * - `code == 200` 也视为成功
     */
    const val CODE_HTTP_OK = 200
    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1

    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L

    const val WRITE_TIMEOUT_SECONDS = 15L
    const val CALL_TIMEOUT_SECONDS = 30L

    /**
     * A null code matches none of the three constants, so it counts as failure; for example, 200
     * passes here but fails isSuccessV2Strict.
     */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL
}
