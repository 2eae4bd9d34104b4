/*
 * Keeps profile text, memo choices, a running-timer record and per-season goals in an MMKV store.
 * Each property reads with a default when its key is absent. migrateLegacyProfile replaces
 * placeholder nickname or bio values with the caller's defaults. clearTimer resets all three timer
 * fields together. Goal keys carry a year-and-season suffix that is recomputed on every access, so
 * a new season reads its defaults until a goal is set.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV
import java.util.Calendar

/** 日记偏好与本地计时（MMKV） */
object JournalPrefs {
    /**
     * The store is opened on first property access, not when the object is loaded.
     */
    private val kv: MMKV by lazy { journalKv() }

    private const val KEY_NICK = "journal_nickname"
    private const val KEY_BIO = "journal_bio"
    private const val KEY_MEMO_SEASON = "memo_season"
    private const val KEY_MEMO_TIME = "memo_time"
    private const val KEY_MEMO_WATER = "memo_water"
    private const val KEY_TIMER_START = "timer_start_elapsed"
    private const val KEY_TIMER_SPOT = "timer_spot_name"
    private const val KEY_TIMER_TRIP_ID = "timer_trip_id"
    private const val KEY_GOAL_TRIPS_PREFIX = "goal_trips_"
    private const val KEY_GOAL_FISH_PREFIX = "goal_fish_"

    /** 从早期占位昵称迁移 */
    private val legacyNicks = setOf("钓友", "佳友", "加油")

    fun migrateLegacyProfile(defaultNick: String, defaultBio: String) {
        // The check and assignment go through the properties below, so the new value is written to
        // the store at once.
        if (nickname in legacyNicks) {
            nickname = defaultNick
        }
        val legacyBios = setOf(
            "说说，从不会空军的。",
            "写一个吧，心情如何。",
            "写一句签名，记录你的渔路",
        )
        // A blank bio counts as unset, which also covers the getter's empty default.
        if (bio.isBlank() || bio in legacyBios) {
            bio = defaultBio
        }
    }

    var nickname: String
        get() = kv.decodeString(KEY_NICK, "阿舟") ?: "阿舟"
        set(value) {
            kv.encode(KEY_NICK, value)
        }

    var bio: String
        get() = kv.decodeString(KEY_BIO, "") ?: ""
        set(value) {
            kv.encode(KEY_BIO, value)
        }

    var memoSeason: String
        get() = kv.decodeString(KEY_MEMO_SEASON, "spring") ?: "spring"
        set(value) {
            kv.encode(KEY_MEMO_SEASON, value)
        }

    var memoTime: String
        get() = kv.decodeString(KEY_MEMO_TIME, "dawn") ?: "dawn"
        set(value) {
            kv.encode(KEY_MEMO_TIME, value)
        }

    var memoWater: String
        get() = kv.decodeString(KEY_MEMO_WATER, "reservoir") ?: "reservoir"
        set(value) {
            kv.encode(KEY_MEMO_WATER, value)
        }

    /**
     * 0 is both the default and the value clearTimer writes.
     */
    var timerStartElapsed: Long
        get() = kv.decodeLong(KEY_TIMER_START, 0L)
        set(value) {
            kv.encode(KEY_TIMER_START, value)
        }

    var timerSpotName: String
        get() = kv.decodeString(KEY_TIMER_SPOT, "") ?: ""
        set(value) {
            kv.encode(KEY_TIMER_SPOT, value)
        }

    var timerTripId: Long
        get() = kv.decodeLong(KEY_TIMER_TRIP_ID, 0L)
        set(value) {
            kv.encode(KEY_TIMER_TRIP_ID, value)
        }

    fun clearTimer() {
        timerStartElapsed = 0L
        timerSpotName = ""
        timerTripId = 0L
    }

    /**
     * For example, a reading in January or February of year N gives (N-1)_winter, the same key as
     * the December before. A reading in April of year N gives N_spring.
     */
    private fun seasonStorageKey(): String {
        val cal = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        val season = when (month) {
            in Calendar.MARCH..Calendar.MAY -> "spring"
            in Calendar.JUNE..Calendar.AUGUST -> "summer"
            in Calendar.SEPTEMBER..Calendar.NOVEMBER -> "autumn"
            else -> "winter"
        }
        val year = cal.get(Calendar.YEAR)
        // 一、二月的冬季归入上一年
        val winterYear = if (season == "winter" && month < Calendar.MARCH) year - 1 else year
        return "${winterYear}_$season"
    }

    /**
     * The season key is recomputed on each get and set. A read and a write that straddle a season
     * change therefore touch different keys.
     */
    var seasonGoalTrips: Int
        get() = kv.decodeInt(KEY_GOAL_TRIPS_PREFIX + seasonStorageKey(), 12)
        set(value) {
            // Values below 1 are stored as 1. The default of 12 applies only when this season has
            // no stored goal.
            kv.encode(KEY_GOAL_TRIPS_PREFIX + seasonStorageKey(), value.coerceAtLeast(1))
        }

    var seasonGoalFish: Int
        get() = kv.decodeInt(KEY_GOAL_FISH_PREFIX + seasonStorageKey(), 60)
        set(value) {
            // Same rule as trips: the stored value is at least 1, and the default is 60.
            kv.encode(KEY_GOAL_FISH_PREFIX + seasonStorageKey(), value.coerceAtLeast(1))
        }
}
