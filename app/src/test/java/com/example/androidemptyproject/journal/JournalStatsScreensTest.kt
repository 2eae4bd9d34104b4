/*
 * UI tests for StatsActivity and its goal dialog, the HarvestEntryActivity quick entry, the
 * harvest gauges on MainActivity's discover tab, and HarvestStatsDetailActivity. Trips are saved
 * through the repository with runBlocking before the screen under test is built. waitFor then
 * polls until the views that load afterwards show the expected text. tearDown resets the database
 * after each test.
 */
package com.example.androidemptyproject.journal

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.*
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.JournalPrefs
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Jobs 9 and 10: review stats, harvest gauges, their detail and the quick entry. */
@RunWith(RobolectricTestRunner::class)
class JournalStatsScreensTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private val now = System.currentTimeMillis()

    /**
     * The catches come last as a vararg, so callers pass them by name as c = arrayOf(...). Their
     * tripId of 0 is replaced by saveTrip.
     */
    private fun save(date: Long, minutes: Int, spot: String = "", period: String = "", status: String = "ended", vararg c: CatchEntity) =
        runBlocking {
            TestSupport.repo().saveTrip(TripEntity(dateMillis = date, durationMinutes = minutes, spotNameSnapshot = spot,
                timePeriod = period, status = status), c.toList())
        }

    private fun fish(species: String, count: Int, kg: Double? = null) = CatchEntity(tripId = 0, species = species, count = count, totalWeightKg = kg)

    /**
     * Returns the direct children of a view group in layout order.
     */
    private fun kids(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) }

    /**
     * Seeds three ended trips. 东湖 has two of them, with 4 fish (2.0 kg) and 2 fish without weight,
     * and 西溪 has one trip with no catch. The method waits until the summary line is filled before
     * returning.
     */
    private fun stats(): StatsActivity {
        save(now, 60, "东湖", "清晨", c = arrayOf(fish("鲫鱼", 4, 2.0)))
        save(now, 60, "东湖", "夜间", c = arrayOf(fish("鲤鱼", 2)))
        save(now, 30, "西溪", "清晨")
        val a = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        TestSupport.waitFor { a.findViewById<TextView>(R.id.summary_head).text.isNotEmpty() }
        return a
    }

    /** This month: 3 鲫鱼, a blank and a draft; 40 days ago (never this month): 2 鲤鱼. */
    private fun seedHarvest() {
        save(now, 60, c = arrayOf(fish("鲫鱼", 3)))
        save(now, 60)
        save(now, 0, status = "draft", c = arrayOf(fish("鳊鱼", 1)))
        save(now - 40 * 86_400_000L, 60, c = arrayOf(fish("鲤鱼", 2)))
    }

    @Test
    fun statsShowThreeEndedTripsInSummaryGoalSpotRanksAndPeriodBars() {
        val a = stats()
        fun rows(id: Int) = kids(a.findViewById(id)).map { TestSupport.texts(it).joinToString() }
        // 4 + 2 = 6 fish. Only the 鲫鱼 catch has a weight, so the total is 2.0 kg.
        assertEquals("出钓 3 次 · 累计 6 尾 · 总重 2.0 kg", a.findViewById<TextView>(R.id.summary_head).text)
        // The format arguments are trips done, trip goal, fish done and fish goal. 12 and 60 are
        // the defaults when no goal is set.
        assertEquals(a.getString(R.string.season_goal_format, 3, 12, 6, 60), a.findViewById<TextView>(R.id.season_goal_detail).text)
        // 东湖 has 6 fish over 2 hours, an efficiency of 3.0. 西溪 has 0 fish over half an hour, which
        // gives 0.0.
        assertEquals(listOf("东湖 · 2 次 · 6 尾 · 效率 3.0 尾/时", "西溪 · 1 次 · 0 尾 · 效率 0.0 尾/时"), rows(R.id.spot_rank_rows))
        // 清晨 counts the 东湖 and 西溪 morning trips. The 夜间 bar carries the ☾ mark.
        assertEquals(listOf("清晨 · 2 次", "夜间 ☾ · 1 次"), rows(R.id.period_bars))
    }

    @Test
    fun goalDialogStoresNewTargets() {
        val a = stats()
        a.findViewById<View>(R.id.btn_edit_goals).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Collects every EditText in the dialog's view tree in depth-first order. The
        // destructuring assumes the trip goal comes before the fish goal.
        fun edits(v: View): List<EditText> = if (v is EditText) listOf(v) else if (v is ViewGroup) kids(v).flatMap(::edits) else emptyList()
        val (trips, fishGoal) = edits(dialog.window!!.decorView)
        trips.setText("20")
        fishGoal.setText("75")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper work so the positive button's handling finishes before
        // JournalPrefs is read.
        ShadowLooper.idleMainLooper()
        assertEquals(20 to 75, JournalPrefs.seasonGoalTrips to JournalPrefs.seasonGoalFish)
        val line = a.getString(R.string.season_goal_format, 3, 20, 6, 75)
        // The goal line updates after the dialog closes, so the test polls for the new text.
        TestSupport.waitFor { a.findViewById<TextView>(R.id.season_goal_detail).text == line }
    }

    /**
     * Builds a fresh entry screen and fills duration, species and count. Weight and spot stay
     * empty unless set later.
     */
    private fun entry(duration: String, species: String, count: String) =
        Robolectric.buildActivity(HarvestEntryActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.duration).setText(duration)
            findViewById<EditText>(R.id.species).setText(species)
            findViewById<EditText>(R.id.count).setText(count)
        }

    @Test
    fun entryRefusesZeroDurationAndBlankSpecies() {
        val a = entry("0", "鲫鱼", "2")
        a.findViewById<View>(R.id.btn_save).performClick()
        // A duration of 0 is rejected with its own message before the species is checked.
        assertEquals(a.getString(R.string.harvest_need_duration), ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.duration).setText("30")
        a.findViewById<EditText>(R.id.species).setText(" ")
        a.findViewById<View>(R.id.btn_save).performClick()
        // A species made only of blanks is treated as missing.
        assertEquals(a.getString(R.string.harvest_need_catch), ShadowToast.getTextOfLatestToast())
        ShadowLooper.idleMainLooper()
        // After both rejections the screen stays open and no trip is stored.
        assertFalse(a.isFinishing)
        assertTrue(runBlocking { TestSupport.repo().getTrips(false) }.isEmpty())
    }

    @Test
    fun entrySavesAValidTripWithItsCatch() {
        val a = entry("45", "鲫鱼", "3")
        a.findViewById<EditText>(R.id.weight).setText("1.2")
        a.findViewById<EditText>(R.id.spot).setText("东湖")
        a.findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { a.isFinishing }
        assertEquals(a.getString(R.string.harvest_saved), ShadowToast.getTextOfLatestToast())
        val t = runBlocking { TestSupport.repo().getTrips(true) }.single()
        // The entry form sets no period, so the trip is stored with 白天.
        assertEquals(listOf(45, "东湖", "白天"), listOf(t.durationMinutes, t.spotNameSnapshot, t.timePeriod))
        val c = runBlocking { TestSupport.repo().allCatches() }.single()
        // The weight field is stored as the catch's total weight.
        assertEquals(listOf("鲫鱼", 3, 1.2), listOf(c.species, c.count, c.totalWeightKg))
    }

    @Test
    fun gaugesCountThisMonthsOutingsWithCatchAndBlank() {
        TestSupport.agreePrivacy()
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 1 of the discover tab is the harvest page. With no trips it shows the empty panel
        // and hides the gauges.
        m.switchToTab(R.id.tab_discover)
        val strip = m.findViewById<TabLayout>(R.id.tabs)
        strip.getTabAt(1)!!.select()
        TestSupport.waitFor { m.findViewById<View>(R.id.empty_panel)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, m.findViewById<View>(R.id.gauge_panel).visibility)

        seedHarvest()
        // Selecting tab 0 and then tab 1 again rebuilds the harvest page, so it reads the trips
        // seeded after it first loaded.
        strip.getTabAt(0)!!.select()
        strip.getTabAt(1)!!.select()
        TestSupport.waitFor { m.findViewById<View>(R.id.gauge_panel)?.visibility == View.VISIBLE }
        val gauges = listOf(R.id.gauge_outings, R.id.gauge_catch, R.id.gauge_blank)
        // Outings counts this month's two ended trips. The draft and the 40-day-old trip are left
        // out. One of the two has a catch and one is blank.
        assertEquals(listOf("2", "1", "1"), gauges.map { m.findViewById<View>(it).findViewById<TextView>(R.id.value).text.toString() })
        m.findViewById<View>(R.id.gauge_blank).performClick()
        val next = shadowOf(m).nextStartedActivity
        assertEquals(HarvestStatsDetailActivity::class.java.name, next.component?.className)
        // Tapping the blank gauge opens the detail screen with FILTER_BLANK.
        assertEquals(HarvestStatsDetailActivity.FILTER_BLANK, next.getStringExtra("filter"))
    }

    @Test
    fun detailListsTheGaugeTripsRangeChipsChangeTheSpeciesChartAndAdviceShows() {
        seedHarvest()
        val intent = HarvestStatsDetailActivity.intent(RuntimeEnvironment.getApplication(), HarvestStatsDetailActivity.FILTER_CATCH)
        val a = Robolectric.buildActivity(HarvestStatsDetailActivity::class.java, intent).setup().get()
        val advice = a.findViewById<LinearLayout>(R.id.advice_list)
        // Polls until the advice list holds an inflated row that has a title view.
        TestSupport.waitFor { advice.childCount > 0 && advice.getChildAt(0).findViewById<View>(R.id.title) != null }
        // FILTER_CATCH lists only this month's trip with fish, and its second line reads 3 尾.
        assertEquals(listOf("3 尾"), kids(a.findViewById(R.id.trip_list)).map { it.findViewById<TextView>(android.R.id.text2).text.toString() })

        val chart = a.findViewById<JournalHorizontalBarView>(R.id.chart_species)
        // The chart's items field is read through reflection.
        val items = chart.javaClass.getDeclaredField("items").apply { isAccessible = true }
        assertEquals(listOf("鲫鱼" to 3), items.get(chart))
        kids(a.findViewById(R.id.range_chips)).first { (it as TextView).text == a.getString(R.string.stats_range_all) }.performClick()
        // Choosing the all-time range chip adds the 40-day-old 鲤鱼 catch, which the starting range
        // left out.
        assertEquals(listOf("鲫鱼" to 3, "鲤鱼" to 2), items.get(chart))
    }
}
