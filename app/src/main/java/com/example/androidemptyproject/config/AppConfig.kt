/*
 * Holds compile-time constants for the app name, package, splash countdown and web links, plus one
 * helper that builds the ICP filing line for display.
 */
package com.example.androidemptyproject.config

object AppConfig {

    const val SPLASH_COUNTDOWN_SECONDS: Int = 3

    const val APP_NAME: String = "河滨渔事纪事记"

    const val PACKAGE_NAME: String = "com.hebin.yushifishingkit"

    const val ABOUT_US_URL: String = "https://api.appmaker.example/about"

    /** 业务合作 URL */
    const val BUSINESS_COOPERATION_URL: String = "https://api.appmaker.example/business"

    /** 隐私政策 URL */
    const val PRIVACY_POLICY_URL: String = "https://api.appmaker.example/agreement/YOUR_APP_ID/privacy"

    /** 用户协议 URL */
    const val USER_AGREEMENT_URL: String = "https://api.appmaker.example/agreement/YOUR_APP_ID/user"

    /** ICP 备案号，空则不展示 */
    const val ICP_FILING_NUMBER: String = ""

    /** 联系邮箱 */
    const val CONTACT_EMAIL: String = ""

    /** ICP 备案展示行 */
    fun icpFilingLineOrNull(): String? {
        // Trimming first makes a value of only spaces count as empty, so the helper returns null
        // and no line is shown.
        val v = ICP_FILING_NUMBER.trim()
        return if (v.isEmpty()) null else "ICP 备案号：$v"
    }
}
