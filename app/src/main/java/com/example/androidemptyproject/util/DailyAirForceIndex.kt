/*
 * Turns today's date into a score that stays the same all day, and maps any score to one of three
 * hint texts.
 */
package com.example.androidemptyproject.util

import java.util.Calendar

/** 按当天日期算出的本地指数，范围 32..90 */
object DailyAirForceIndex {

    fun indexForToday(): Int {
        val day = Calendar.getInstance()
        val seed = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR)
        // The remainder is 0..58, so the result always falls within 32..90.
        return 32 + (seed % 59)
    }

    fun hint(index: Int): String = when {
        index >= 78 -> "指数偏高，宜守竿、勤换钓层，别急于求成"
        index >= 55 -> "指数中等，饵料状态与水层多试探"
        else -> "指数偏低，可积极换饵试位"
    }
}
