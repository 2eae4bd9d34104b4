/*
 * Stand-in for com.tencent.mmkv.MMKV. The served AAR holds only Android native code, which can't
 * load on the JVM that runs this app under Robolectric. This keeps the members the app calls and
 * stores each value for real, in a private SharedPreferences file named after the instance.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapID: String) {

    // Looked up on each use, so an instance kept in a field follows a re-initialised context.
    private val prefs: SharedPreferences
        get() = checkNotNull(appContext) { "MMKV.initialize was not called" }
            .getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        private var appContext: Context? = null

        /** Must run before any instance is asked for; returns the storage folder. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        /**
         * Unlike MMKV, which throws IllegalStateException here when initialize has not run, this
         * stub builds the instance anyway and fails only at its first read or write.
         */
        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default")
    }
}
