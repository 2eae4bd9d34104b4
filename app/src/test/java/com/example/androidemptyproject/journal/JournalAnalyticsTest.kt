/*
 * Checks the JournalAnalytics functions, which take a list of trips and a map from trip id to its
 * catches. It also checks JournalPrefs' season goals, which are stored per season. The trip() and
 * fish() helpers build trips relative to the current time. A draft or an out-of-range trip appears
 * in most fixtures to prove it is left out. Month and season expectations come from the
 * default-zone Calendar, the same way the code under test is expected to work.
 */
package com.example.androidemptyproject.journal

import com.example.androidemptyproject.data.*
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalKv
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the journal screens: JournalAnalytics and JournalPrefs' season goals. */
@RunWith(RobolectricTestRunner::class)
class JournalAnalyticsTest {

    /**
     * now is read once per test instance, so every date in a test is measured from the same
     * moment.
     */
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L

    /**
     * A trip defaults to ended, 60 minutes, dated now, with blank spot, bait and period.
     */
    private fun trip(
        id: Long, date: Long = now, minutes: Int = 60, status: String = "ended",
        spot: String = "", bait: String = "", period: String = "",
    ) = TripEntity(id = id, dateMillis = date, durationMinutes = minutes, status = status,
        spotNameSnapshot = spot, bait = bait, timePeriod = period)

    /**
     * kg is the total weight of the catch and single is the weight of one fish. Either can be
     * null.
     */
    private fun fish(id: Long, count: Int, kg: Double? = null, single: Double? = null) =
        CatchEntity(tripId = id, species = "鲫鱼", count = count, totalWeightKg = kg, singleWeightKg = single)

    /**
     * Calendar.add moves back whole months and rolls over the year, so six months back from March
     * lands in September.
     */
    private fun monthsAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.MONTH, -n) }

    @Test
    fun sixMonthBucketsRunOldestFirstAndKeepEndedTripsInTheWindow() {
        // Trip 1 is dated now and trip 2 is a draft. Trip 3 falls in the oldest bucket, five
        // months back. Trip 4, six months back, is outside the window.
        val trips = listOf(
            trip(1, minutes = 60), trip(2, status = "draft"),
            trip(3, date = monthsAgo(5).timeInMillis, minutes = 30), trip(4, date = monthsAgo(6).timeInMillis),
        )
        val catches = mapOf(1L to listOf(fish(1, 3, kg = 1.5)), 2L to listOf(fish(2, 5)),
            3L to listOf(fish(3, 2, single = 0.5)), 4L to listOf(fish(4, 9, kg = 9.0)))
        // Labels are the two-digit month number plus 月, oldest first, so index 0 is the month five
        // months ago.
        val labels = (5 downTo 0).map { "%02d月".format(monthsAgo(it).get(Calendar.MONTH) + 1) }

        // Trip 3 fills the oldest bucket and trip 1 the current one. The draft and the
        // six-month-old trip are not counted.
        assertEquals(labels.zip(listOf(1, 0, 0, 0, 0, 1)), JournalAnalytics.last6MonthTripCounts(trips))
        // The fish counts are 2 from trip 3 and 3 from trip 1. The draft's 5 fish are ignored.
        assertEquals(listOf(2, 0, 0, 0, 0, 3), JournalAnalytics.last6MonthFishCounts(trips, catches).map { it.second })
        // Trip 3 has no total weight, so its weight is count times single weight: 2 × 0.5 = 1.0
        // kg. Trip 1 uses its total of 1.5 kg.
        assertEquals(listOf(1f, 0f, 0f, 0f, 0f, 1.5f), JournalAnalytics.last6MonthWeightKg(trips, catches).map { it.second })
        // Trip 3 gives 1.0 kg over 30 minutes, which is 2.0 kg per hour. Trip 1 gives 1.5 kg over
        // one hour, which is 1.5.
        assertEquals(listOf(2f, 0f, 0f, 0f, 0f, 1.5f), JournalAnalytics.last6MonthKgPerHour(trips, catches).map { it.second })
    }

    @Test
    fun periodEfficiencyRanksFishPerHourAndFallsBackToTheCount() {
        val trips = listOf(trip(1, minutes = 120, period = "清晨"), trip(2, minutes = 0), trip(3, period = "夜间"),
            trip(4, period = "清晨", status = "draft"))
        val catches = mapOf(1L to listOf(fish(1, 4)), 2L to listOf(fish(2, 3)), 4L to listOf(fish(4, 10)))
        // 清晨 is 4 fish over 2 hours, giving 2.0. Trip 2 has no period, so it is listed as 未标注, and
        // with 0 minutes its rate falls back to its count of 3. 夜间 has no fish, giving 0.0. The
        // list is sorted from highest to lowest, and the draft's 10 fish never count.
        assertEquals(listOf("未标注" to 3.0, "清晨" to 2.0, "夜间" to 0.0), JournalAnalytics.periodEfficiency(trips, catches))
    }

    @Test
    fun spotAndBaitRankingsOrderByFishThenSessions() {
        val trips = listOf(trip(3, spot = "西溪", bait = "玉米"), trip(1, spot = "东湖", bait = "红虫"),
            trip(2, spot = "东湖"), trip(4, bait = "红虫"), trip(5, spot = "南湾", status = "draft"))
        val catches = mapOf(1L to listOf(fish(1, 2)), 3L to listOf(fish(3, 2)), 4L to listOf(fish(4, 1)), 5L to listOf(fish(5, 99)))
        // Each Triple is spot, sessions and fish. 东湖 and 西溪 both have 2 fish, and 东湖 comes first
        // because it has 2 sessions. Trip 4 has no spot, so it appears as 未标注矶位. The draft at 南湾
        // is left out.
        assertEquals(listOf(Triple("东湖", 2, 2), Triple("西溪", 1, 2), Triple("未标注矶位", 1, 1)),
            JournalAnalytics.spotRankings(trips, catches))
        // 红虫 adds up trip 1 (2 fish) and trip 4 (1 fish) for 3. Trip 2 has no bait, so it is
        // listed as 未填写饵料 with 0 fish.
        assertEquals(listOf("红虫" to 3, "玉米" to 2, "未填写饵料" to 0), JournalAnalytics.baitRankings(trips, catches))
        val tenBaits = (1L..10L).map { trip(it, bait = "饵$it") }
        // Ten different baits are cut down to the top 8.
        assertEquals(8, JournalAnalytics.baitRankings(tenBaits, emptyMap()).size)
    }

    @Test
    fun recordStatsTakeEndedTripsAndTotalWeightBeforeSingleTimesCount() {
        val trips = listOf(trip(1, minutes = 90), trip(2, minutes = 30), trip(3, minutes = 500, status = "draft"))
        val catches = mapOf(1L to listOf(fish(1, 2, single = 0.5)), 2L to listOf(fish(2, 5, kg = 0.8, single = 1.0)),
            3L to listOf(fish(3, 50, kg = 40.0)))
        // The longest trip is 90 minutes, from trip 1, and the most fish in one trip is 5, from
        // trip 2. The heaviest weight is 1.0 kg from trip 1 (2 × 0.5). Trip 2 uses its total of
        // 0.8 kg, not 5 × 1.0, because a total weight takes precedence over single times count.
        // The draft's 500 minutes and 40 kg are ignored.
        assertEquals(TripRecordStats(90, 5, 1.0), JournalAnalytics.recordStats(trips, catches))
        assertEquals(TripRecordStats(0, 0, 0.0), JournalAnalytics.recordStats(emptyList(), emptyMap()))
    }

    @Test
    fun seasonStartsOnTheFirstOfMarchJuneSeptemberOrDecemberAndCountsFromThere() {
        val start = JournalAnalytics.seasonStartMillis()
        val c = Calendar.getInstance().apply { timeInMillis = start }
        // Calendar months start at zero, so 2, 5, 8 and 11 are March, June, September and
        // December.
        assertTrue(c.get(Calendar.MONTH) in listOf(2, 5, 8, 11))
        assertEquals(listOf(1, 0, 0, 0), listOf(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)))
        // No season lasts longer than 92 days, so the start must lie less than 93 days before now.
        assertTrue(start <= now && now - start < 93 * day)

        val trips = listOf(trip(1, date = start), trip(2, date = start - 1), trip(3, status = "draft"))
        val catches = mapOf(1L to listOf(fish(1, 2)), 2L to listOf(fish(2, 7)), 3L to listOf(fish(3, 4)))
        // A trip dated exactly at the start counts, and one dated a millisecond earlier does not.
        // With the draft also left out, the result is 1 trip and 2 fish.
        assertEquals(1 to 2, JournalAnalytics.seasonProgress(trips, catches, start))
    }

    @Test
    fun rangeFilterKeepsEndedTripsOfTheMonthOrTheLastThirtyDays() {
        // Trip 3, 31 days old, falls outside LAST_30D. The draft is left out even from ALL.
        val trips = listOf(trip(1), trip(2, date = now - 29 * day), trip(3, date = now - 31 * day), trip(4, status = "draft"))
        fun ids(r: HarvestRange) = JournalAnalytics.filterTrips(trips, r).map { it.id }
        assertEquals(listOf(1L, 2L), ids(HarvestRange.LAST_30D))
        assertEquals(listOf(1L, 2L, 3L), ids(HarvestRange.ALL))
        // Only trips 1, 3 and 4 are checked for MONTH, because whether the 29-day-old trip falls
        // in this month depends on the date the test runs.
        assertTrue(ids(HarvestRange.MONTH).let { 1L in it && 3L !in it && 4L !in it })
    }

    @Test
    fun harvestSummaryRatesPerHourWithAHalfHourFloorOnTheScore() {
        val s = JournalAnalytics.harvestSummary(listOf(trip(1, minutes = 15)), mapOf(1L to listOf(fish(1, 2, kg = 1.0))))
        // One 15-minute trip lasts 0.25 h, so 2 fish give 8.0 fish per hour and 1.0 kg gives 4.0
        // kg per hour. The composite score is zeroed here and checked separately below with a
        // tolerance.
        assertEquals(HarvestSummary(1, 2, 1.0, 0.25, 8.0, 4.0, 0.0), s.copy(compositeScore = 0.0))
        assertEquals(2.8, s.compositeScore, 1e-9)
        // A trip of 0 minutes gives zero hours and zero rates, not a division by zero.
        assertEquals(HarvestSummary(1, 0, 0.0, 0.0, 0.0, 0.0, 0.0), JournalAnalytics.harvestSummary(listOf(trip(1, minutes = 0)), emptyMap()))
    }

    @Test
    fun adviceCardsFollowTheirRulesInOrder() {
        // When every trip is a draft, no advice is returned.
        assertTrue(JournalAnalytics.harvestAdvice(listOf(trip(1, status = "draft")), emptyMap()).isEmpty())

        val few = listOf(trip(1, period = "清晨", bait = "红虫"), trip(2, period = "夜间", bait = "玉米"))
        val fewAdvice = JournalAnalytics.harvestAdvice(few, mapOf(1L to listOf(fish(1, 4)), 2L to listOf(fish(2, 1))))
        // Two ended trips without weights produce the sample-size card, the weight-gap card, the
        // time-window card and the bait-combination card, in that order.
        assertEquals(listOf("样本仍偏少", "重量缺口", "时段窗口", "饵料组合"), fewAdvice.map { it.title })
        // Only the time-window card is marked fromDecision. It points to 清晨, the period with 4
        // fish against 1.
        assertEquals(listOf(false, false, true, false), fewAdvice.map { it.fromDecision })
        assertTrue(fewAdvice[2].action.contains("清晨"))

        // Trip 1 is ten days old and has 20 fish. Trips 2 to 6 are a few milliseconds old and have
        // no catches. That makes 5 blanks out of 6 trips, which is the 83% that the first card's
        // detail starts with.
        val slump = listOf(trip(1, date = now - 10 * day, bait = "红虫")) + (2L..6L).map { trip(it, date = now - it) }
        val slumpAdvice = JournalAnalytics.harvestAdvice(slump, mapOf(1L to listOf(fish(1, 20, kg = 10.0))))
        assertEquals(listOf("空军率偏高", "饵料组合", "收获走低"), slumpAdvice.map { it.title })
        assertTrue(slumpAdvice[0].detail.startsWith("83%"))
    }

    @Test
    fun seasonGoalsDefaultToTwelveAndSixtyClampToOneAndAreKeptUnderTheSeason() {
        // With nothing stored, the goals read 12 trips and 60 fish.
        assertEquals(12 to 60, JournalPrefs.seasonGoalTrips to JournalPrefs.seasonGoalFish)
        JournalPrefs.seasonGoalTrips = 0
        JournalPrefs.seasonGoalFish = -5
        // A goal of zero or below is read back as 1.
        assertEquals(1 to 1, JournalPrefs.seasonGoalTrips to JournalPrefs.seasonGoalFish)
        JournalPrefs.seasonGoalTrips = 25
        val c = Calendar.getInstance()
        val y = c.get(Calendar.YEAR)
        // Spring is March to May, summer June to August and autumn September to November, all
        // keyed by the current year. December starts that year's winter, so January and February
        // belong to the previous year's winter.
        val key = when (c.get(Calendar.MONTH)) {
            in 2..4 -> "${y}_spring"; in 5..7 -> "${y}_summer"; in 8..10 -> "${y}_autumn"; 11 -> "${y}_winter"; else -> "${y - 1}_winter"
        }
        // The -1 default makes the check fail if the goal was not written under the current
        // season's key.
        assertEquals(25, journalKv().decodeInt("goal_trips_$key", -1))
    }
}
