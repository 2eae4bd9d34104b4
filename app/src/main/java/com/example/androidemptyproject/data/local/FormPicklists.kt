/*
 * Reads string arrays out of one JSON asset for form pickers, parsing the file on the first call
 * and reusing the parsed object for every later key.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import java.io.BufferedReader
import org.json.JSONObject

/** 表单下拉选项：assets/form_picklists.json 中的鱼种、饵料名与复盘提示 */
object FormPicklists {

    private var root: JSONObject? = null

    private fun list(context: Context, key: String): List<String> {
        val json = root ?: JSONObject(
            context.assets.open("form_picklists.json").bufferedReader().use(BufferedReader::readText)
        ).also { root = it }
        // A key absent from the file yields an empty list rather than an error.
        val arr = json.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun species(context: Context): List<String> = list(context, "species")
    fun baitName(context: Context): List<String> = list(context, "bait")
    fun reviewPitfallHints(context: Context): List<String> = list(context, "review_pitfall_hints")
    fun reviewNextFixHints(context: Context): List<String> = list(context, "review_next_fix_hints")
}
