/*
 * Wraps two MMKV stores. journalKv opens the "journal" store on every call, while UserPrefs lazily
 * opens the "user" store holding the access token. Being logged in means only that a non-empty
 * token is stored.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

/** The MMKV store that JournalPrefs reads and writes. */
fun journalKv(): MMKV = MMKV.mmkvWithID("journal")

/** 登录状态：服务端下发的 access token（MMKV） */
object UserPrefs {
    private const val KEY_ACCESS_TOKEN = "access_token"

    private val kv: MMKV by lazy { MMKV.mmkvWithID("user") }

    fun getAccessToken(): String? = kv.decodeString(KEY_ACCESS_TOKEN, null)

    fun setAccessToken(token: String) {
        kv.encode(KEY_ACCESS_TOKEN, token)
    }

    // An empty stored token counts as logged out, the same as no token at all.
    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    // Removes only the token key; anything else in the "user" store is left in place.
    fun clear() {
        kv.removeValueForKey(KEY_ACCESS_TOKEN)
    }
}
