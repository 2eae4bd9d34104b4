/*
 * Loads seasonal bait tips from the bait_season_tips.json asset and looks one up by season and
 * water id, with a default tip as the fallback. load must run before tip. currentSeasonId supplies
 * the season id from the device's current month.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import java.io.BufferedReader
import java.util.Calendar
import org.json.JSONObject

object BaitSeasonRepository {

    private var defaultTip: BaitSeasonTip? = null
    private var tips: List<Triple<String, String, BaitSeasonTip>> = emptyList()

    fun load(context: Context) {
        // A non-empty tips list serves as the loaded marker.
        if (tips.isNotEmpty()) return

        val json = context.assets.open("bait_season_tips.json").bufferedReader().use(BufferedReader::readText)
        val root = JSONObject(json)

        val default = root.getJSONObject("default_tip")
        defaultTip = BaitSeasonTip(
            message = default.getString("message"),
            categoryId = default.getString("category_id"),
            baitState = default.optString("bait_state", "")
        )

        val arr = root.getJSONArray("tips")
        tips = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Triple(
                o.getString("season"),
                o.getString("water"),
                BaitSeasonTip(
                    message = o.getString("message"),
                    categoryId = o.getString("category_id"),
                    baitState = o.optString("bait_state", "")
                )
            )
        }
    }

    fun currentSeasonId(): String {
        // Calendar.MONTH is zero-based, so May gives 4+1 = 5, which falls in 3..5 and returns
        // "spring". December, January and February fall through to "winter".
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        return when (month) {
            in 3..5 -> "spring"
            in 6..8 -> "summer"
            in 9..11 -> "autumn"
            else -> "winter"
        }
    }

    fun tip(seasonId: String, waterId: String): BaitSeasonTip {
        // If the asset lists the same pair twice, the first one wins. With no match, the default
        // tip parsed by load is returned.
        return tips.firstOrNull { it.first == seasonId && it.second == waterId }?.third
            ?: defaultTip!!
    }
}
