/*
 * Checks BadgeCalculator.compute with hand-built inputs, and checks
 * JournalPrefs.migrateLegacyProfile against preference values set beforehand. The unlocked helper
 * reduces compute's result to the ids of unlocked badges, so each case compares a plain set.
 * readsOn turns day numbers into read records with distinct times. The variety case loads
 * EncyclopediaRepository before calling compute, with article ids taken from its four categories.
 */
package com.example.androidemptyproject.mine

import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.util.JournalPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the Mine screens: BadgeCalculator's badges and the legacy profile migration. */
@RunWith(RobolectricTestRunner::class)
class MineRulesTest {

    /**
     * Milliseconds in one day.
     */
    private val day = 86_400_000L

    /**
     * Every trip is dated 0, so only the number of trips matters. Every other input defaults to
     * empty or zero, so each case names only what it needs.
     */
    private fun unlocked(
        trips: Int = 0, catches: List<CatchEntity> = emptyList(), spots: Int = 0,
        reads: List<ReadProgressEntity> = emptyList(), recipes: Int = 0,
    ): Set<String> = BadgeCalculator.compute(List(trips) { TripEntity(dateMillis = 0) }, catches, spots, reads, recipes)
        .filter { it.unlocked }.map { it.id }.toSet()

    /**
     * The i-th entry falls on day d plus i hours. For example, readsOn(19, 19) gives 19*86400000
     * and 19*86400000 + 3600000, two times on the same day.
     */
    private fun readsOn(vararg days: Long) = days.mapIndexed { i, d -> ReadProgressEntity("a", d * day + 3_600_000L * i) }

    @Test
    fun readStreakCountsBackFromTheLatestDayAndStopsAtAGap() {
        // Days 20, 19, 17, 16 break after two days. Days 20, 19, 19, 18 span three distinct days,
        // the repeated 19 counting once. Days 20, 20, 19 span only two. So the reader badge needs
        // an unbroken three-day run ending on the latest day.
        assertEquals(emptySet<String>(), unlocked(reads = readsOn(20, 19, 17, 16)))
        assertEquals(setOf("reader"), unlocked(reads = readsOn(20, 19, 19, 18)))
        assertEquals(emptySet<String>(), unlocked(reads = readsOn(20, 20, 19)))
    }

    @Test
    fun varietyBadgeNeedsAReadArticleInEachOfTheFourCategories() {
        EncyclopediaRepository.load(RuntimeEnvironment.getApplication())
        val twoCategories = listOf("rumen_1", "rumen_2", "rumen_3", "jiqiao_1").map { ReadProgressEntity(it, 0) }
        // Four reads from only two categories unlock nothing, while one read in each of four
        // categories unlocks season_bait.
        assertEquals(emptySet<String>(), unlocked(reads = twoCategories))
        val fourCategories = listOf("rumen_1", "jiqiao_1", "jingyan_1", "daquan_1").map { ReadProgressEntity(it, 0) }
        assertEquals(setOf("season_bait"), unlocked(reads = fourCategories))
    }

    @Test
    fun countBadgesUnlockAtTheirThresholds() {
        val kept = CatchEntity(tripId = 1, species = "鲫鱼")
        // Two trips, one kept catch and two spots unlock nothing. Three trips, a released catch,
        // three spots and one recipe unlock four badges.
        assertEquals(emptySet<String>(), unlocked(trips = 2, catches = listOf(kept), spots = 2))
        assertEquals(setOf("bait_start", "recipe_pro", "explorer", "release"),
            unlocked(trips = 3, catches = listOf(kept, kept.copy(released = true)), spots = 3, recipes = 1))
    }

    @Test
    fun legacyProfileIsMigratedAndUserTextKept() {
        // When both fields hold the values this migration replaces, both take the two arguments.
        JournalPrefs.nickname = "钓友"
        JournalPrefs.bio = "写一句签名，记录你的渔路"
        JournalPrefs.migrateLegacyProfile("滨滨", "默认简介")
        assertEquals("滨滨" to "默认简介", JournalPrefs.nickname to JournalPrefs.bio)

        // Text the user wrote is left as it is.
        JournalPrefs.nickname = "阿海"
        JournalPrefs.bio = "只钓鲫鱼"
        JournalPrefs.migrateLegacyProfile("滨滨", "默认简介")
        assertEquals("阿海" to "只钓鲫鱼", JournalPrefs.nickname to JournalPrefs.bio)

        // A bio of a single space counts as blank and takes the default.
        JournalPrefs.bio = " "
        JournalPrefs.migrateLegacyProfile("滨滨", "默认简介")
        assertEquals("默认简介", JournalPrefs.bio)
    }
}
