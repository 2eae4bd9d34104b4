/*
 * Unit-checks the rules behind Home. The month dashboard counts only ended trips from the current
 * month. Species counts are summed, ranked and limited. The daily index stays in range and is
 * stable within a day, with its hint changing at fixed thresholds. Season tips fall back to one
 * default for an unknown season or water.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.BaitSeasonRepository
import com.example.androidemptyproject.util.DailyAirForceIndex
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules behind Home's month figures, species line, daily index and bait memo. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    private val now = System.currentTimeMillis()
    /**
     * Exactly one year back, so trip 3 lies outside the current month whatever today's date is.
     */
    private val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis

    @Test
    fun monthDashboardCountsOnlyThisMonthsEndedTrips() {
        val trips = listOf(
            TripEntity(id = 1, dateMillis = now, durationMinutes = 90),
            TripEntity(id = 2, dateMillis = now, durationMinutes = 30, status = "draft"),
            TripEntity(id = 3, dateMillis = lastYear, durationMinutes = 60),
        )
        val catches = mapOf(
            1L to listOf(CatchEntity(tripId = 1, species = "鲫鱼", count = 4), CatchEntity(tripId = 1, species = "鲤鱼", count = 2)),
            2L to listOf(CatchEntity(tripId = 2, species = "鲫鱼", count = 9)),
            3L to listOf(CatchEntity(tripId = 3, species = "鲫鱼", count = 7)),
        )
        // Only trip 1 counts, since trip 2 is a draft and trip 3 is old. That gives 1 trip, 4 + 2
        // = 6 fish, 90 minutes = 1.5 hours, and 6 / 1.5 = 4.0 fish per hour.
        assertEquals(MonthDashboard(1, 6, 1.5, 4.0), JournalAnalytics.monthDashboard(trips, catches))
        // No hours gives a rate of zero rather than a division by zero.
        assertEquals(0.0, JournalAnalytics.monthDashboard(listOf(TripEntity(id = 1, dateMillis = now)), catches).fishPerHour, 0.0)
    }

    @Test
    fun speciesCompositionSumsCountsNamesBlanksAndKeepsTheTop() {
        val catches = listOf(
            CatchEntity(tripId = 1, species = "鲫鱼", count = 2),
            CatchEntity(tripId = 2, species = "鲤鱼", count = 5),
            CatchEntity(tripId = 3, species = "鲫鱼", count = 4),
            CatchEntity(tripId = 3, species = " ", count = 1),
        )
        // Crucian sums 2 + 4 = 6 across trips, and the blank species is named "未命名". Rows are
        // ranked by count, highest first.
        assertEquals(listOf("鲫鱼" to 6, "鲤鱼" to 5, "未命名" to 1), JournalAnalytics.speciesComposition(catches))
        // limit keeps only the top entries of that ranking.
        assertEquals(listOf("鲫鱼" to 6), JournalAnalytics.speciesComposition(catches, limit = 1))
    }

    @Test
    fun dailyIndexStaysInRangeAndItsHintFollowsTheThresholds() {
        // The same value on repeated calls shows the index is fixed for the day rather than random
        // on each call.
        assertTrue(DailyAirForceIndex.indexForToday() in 32..90)
        assertEquals(DailyAirForceIndex.indexForToday(), DailyAirForceIndex.indexForToday())
        // 78 through 90 share one hint, 55 through 77 another, and 54 falls below into a third
        // band.
        assertEquals(DailyAirForceIndex.hint(78), DailyAirForceIndex.hint(90))
        assertNotEquals(DailyAirForceIndex.hint(78), DailyAirForceIndex.hint(77))
        assertEquals(DailyAirForceIndex.hint(55), DailyAirForceIndex.hint(77))
        assertNotEquals(DailyAirForceIndex.hint(55), DailyAirForceIndex.hint(54))
    }

    @Test
    fun baitSeasonTipFallsBackToTheDefault() {
        BaitSeasonRepository.load(RuntimeEnvironment.getApplication())
        // The current season, so the known tip exists whatever the test date.
        val season = BaitSeasonRepository.currentSeasonId()
        val known = BaitSeasonRepository.tip(season, "reservoir")
        val fallback = BaitSeasonRepository.tip(season, "no-such-water")
        assertNotEquals(known, fallback)
        // An unknown season gives the same default as an unknown water.
        assertEquals(fallback, BaitSeasonRepository.tip("no-such-season", "reservoir"))
    }
}
