package com.example.androidemptyproject.data

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import java.util.TimeZone

/** Derives badges from trips, catches, spots, read progress and saved recipes. */
object BadgeCalculator {

    fun compute(
        endedTrips: List<TripEntity>,
        catches: List<CatchEntity>,
        spotCount: Int,
        readHistory: List<ReadProgressEntity>,
        baitRecipeCount: Int = 0
    ): List<Badge> {
        val tripCount = endedTrips.size
        // Blank species names are dropped before counting distinct species.
        val distinctSpecies = catches.map { it.species }.filter { it.isNotBlank() }.distinct().size
        val hasRelease = catches.any { it.released }
        val readStreak = readStreak(readHistory)
        // Needs read articles from all four encyclopedia categories; EncyclopediaRepository must be
        // loaded first.
        val allFourVarietyRead =
            readHistory.mapNotNull { EncyclopediaRepository.byId(it.articleId)?.categoryId }.distinct().size >= 4

        return listOf(
            Badge(
                "bait_start",
                "初开饵",
                "保存 1 条我的配方",
                baitRecipeCount >= 1,
                drawableRes = R.drawable.ic_badge_first_trip
            ),
            Badge(
                "season_bait",
                "四季饵",
                "阅读 4 个百科分类各 1 篇",
                allFourVarietyRead,
                drawableRes = R.drawable.ic_badge_variety
            ),
            Badge(
                "recipe_pro",
                "配方达人",
                "完成 3 次出钓",
                tripCount >= 3,
                drawableRes = R.drawable.ic_badge_regular
            ),
            Badge(
                "explorer",
                "识途",
                "保存 3 个钓点",
                spotCount >= 3,
                drawableRes = R.drawable.ic_badge_explorer
            ),
            Badge(
                "reader",
                "手不释卷",
                "连续 3 天阅读",
                readStreak >= 3,
                drawableRes = R.drawable.ic_badge_reader
            ),
            Badge(
                "release",
                "轻放",
                "有一条放流记录",
                hasRelease,
                drawableRes = R.drawable.ic_badge_release
            )
        )
    }

    /** Number of consecutive days, counted back from the most recent read day. */
    private fun readStreak(history: List<ReadProgressEntity>): Int {
        // Empty history gives 0; any other history gives at least 1.
        if (history.isEmpty()) return 0
        // readAt is epoch millis; shifted by the local zone's offset and divided by 86,400,000 it
        // gives a local day number, so days split at local midnight.
        val days = history.map {
            (it.readAt + TimeZone.getDefault().getOffset(it.readAt)) / (24L * 60 * 60 * 1000)
        }.distinct().sortedByDescending { it }
        var streak = 1
        for (i in 0 until days.size - 1) {
            // Stops at the first gap: days 20, 19, 17 give a streak of 2, even if older days are
            // consecutive.
            if (days[i] - days[i + 1] == 1L) streak++ else break
        }
        return streak
    }

    fun unlockedCount(badges: List<Badge>): Int = badges.count { it.unlocked }
}
