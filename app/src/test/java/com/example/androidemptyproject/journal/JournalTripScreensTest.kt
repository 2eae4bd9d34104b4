/*
 * Tests the trip editor, the Log list on the discover tab, the trip detail screen with delete, the
 * outing timer and the demo journal. The helpers open the editor for a new or stored trip, fill
 * catch rows, press a save button and wait until the editor finishes. seed() stores one complete
 * trip. After each save the test reads the repository back to check what the screen wrote.
 */
package com.example.androidemptyproject.journal

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.*
import com.example.androidemptyproject.ui.main.HarvestStatsFragment
import com.example.androidemptyproject.ui.main.LogFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.util.JournalPrefs
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

/** Jobs 5-8 and 11: editor, Log list, detail, timer, demo; and the discover tab around them. */
@RunWith(RobolectricTestRunner::class)
class JournalTripScreensTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun repo() = TestSupport.repo()

    /**
     * A tripId of 0 opens the editor for a new trip, and any other id loads that stored trip.
     */
    private fun editor(tripId: Long = 0): TripEditorActivity =
        Robolectric.buildActivity(TripEditorActivity::class.java, TripEditorActivity.intent(app, tripId)).setup().get()

    /**
     * Fills catch row i of the editor. The weight is left empty unless given.
     */
    private fun TripEditorActivity.row(i: Int, species: String, count: String, kg: String = "") =
        findViewById<LinearLayout>(R.id.catches_container).getChildAt(i).run {
            findViewById<EditText>(R.id.species).setText(species)
            findViewById<EditText>(R.id.count).setText(count)
            findViewById<EditText>(R.id.weight).setText(kg)
        }

    /**
     * Waits until the editor finishes, so the save has completed before the repository is read.
     */
    private fun TripEditorActivity.save(button: Int) {
        findViewById<View>(button).performClick()
        TestSupport.waitFor { isFinishing }
    }

    /**
     * A new editor shows trip tab index 1 once it is ready. The helper waits for that before any
     * field is filled.
     */
    private fun newEditor() = editor().also { e ->
        TestSupport.waitFor { e.findViewById<TabLayout>(R.id.trip_tabs).selectedTabPosition == 1 }
    }

    private fun main(): MainActivity {
        TestSupport.agreePrivacy()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Stores a 120-minute trip with spot, method, bait, period and bite score 4. Its catches are 3
     * 鲫鱼 weighing 1.2 kg and 1 released 鲤鱼 without weight. It returns the new id.
     */
    private fun seed(): Long = runBlocking {
        repo().saveTrip(
            TripEntity(dateMillis = System.currentTimeMillis(), durationMinutes = 120, spotNameSnapshot = "东湖",
                method = "台钓", bait = "红虫", timePeriod = "清晨", biteScore = 4),
            listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 3, totalWeightKg = 1.2),
                CatchEntity(tripId = 0, species = "鲤鱼", count = 1, released = true)),
        )
    }

    @Test
    fun endedTripWithTwoCatchesShowsInLogUnderItsSpot() {
        val e = newEditor()
        e.findViewById<EditText>(R.id.spot_name).setText("东湖北岸")
        e.findViewById<EditText>(R.id.duration).setText("90")
        e.row(0, "鲫鱼", "3", "1.5")
        e.findViewById<View>(R.id.btn_add_catch).performClick()
        e.row(1, "鲤鱼", "1")
        e.findViewById<View>(R.id.btn_add_catch).performClick() // a third row, left blank
        e.save(R.id.btn_save_ended)
        val trip = runBlocking { repo().getTrips(false) }.single()
        assertEquals("ended", trip.status)
        // The blank third row is dropped, so only the two filled rows become catches.
        assertEquals(listOf("鲫鱼", "鲤鱼"), runBlocking { repo().allCatches() }.map { it.species })

        val m = main()
        m.switchToTab(R.id.tab_discover)
        // The Log row sums 3 + 1 = 4 fish, takes 1.5 kg from the only weighted row, and shows the
        // 90 minutes entered.
        TestSupport.waitFor { TestSupport.screenText(m).contains("4 尾 · 1.5 kg · 计时 90 分") }
        assertTrue(TestSupport.screenText(m).contains("东湖北岸"))
        // The Log page also shows the period-efficiency heading.
        assertTrue(TestSupport.screenText(m).contains("各时段效率（尾/时）"))
    }

    @Test
    fun draftShowsUnderTheDraftFilterOnly() {
        val e = newEditor()
        e.findViewById<EditText>(R.id.spot_name).setText("西溪")
        e.save(R.id.btn_save_draft)
        val m = main()
        m.switchToTab(R.id.tab_discover)
        TestSupport.waitFor { TestSupport.screenText(m).contains("西溪") }
        val filters = m.findViewById<LinearLayout>(R.id.filters)
        // Finds a filter chip by its label. first() throws if no child has that label.
        fun chip(label: String) = (0 until filters.childCount).map { filters.getChildAt(it) as TextView }.first { it.text == label }
        // The ended filter hides the draft and shows the no-data message instead.
        chip("已结束").performClick()
        assertFalse(TestSupport.screenText(m).contains("西溪"))
        assertTrue(TestSupport.screenText(m).contains(m.getString(R.string.log_list_no_data)))
        chip("草稿").performClick()
        assertTrue(TestSupport.screenText(m).contains("西溪"))
    }

    @Test
    fun editingKeepsTheIdAndReplacesTheCatches() {
        val id = seed()
        val e = editor(id)
        // Waits until the form has loaded the stored trip before changing it.
        TestSupport.waitFor { e.findViewById<EditText>(R.id.spot_name).text.toString() == "东湖" }
        assertEquals(2, e.findViewById<LinearLayout>(R.id.catches_container).childCount)
        e.findViewById<EditText>(R.id.duration).setText("45")
        // Clearing the species and count of row 1 drops that catch when saving.
        e.row(1, "", "")
        e.save(R.id.btn_save_ended)
        val trip = runBlocking { repo().getTrips(false) }.single()
        // The same id comes back with the new duration, so editing updates the trip instead of
        // adding one.
        assertEquals(id to 45, trip.id to trip.durationMinutes)
        assertEquals(listOf("鲫鱼"), runBlocking { repo().allCatches() }.map { it.species })
    }

    @Test
    fun discoverTabShowsLogThenHarvestAndHomeShortcutsReachThem() {
        val m = main()
        fun page() = m.supportFragmentManager.findFragmentById(R.id.fragment_container)
        m.findViewById<View>(R.id.shortcut_log).performClick()
        // The log shortcut on the home tab opens the editor directly.
        assertEquals(TripEditorActivity::class.java.name, shadowOf(m).nextStartedActivity.component?.className)
        // The log-tab shortcut switches MainActivity to the Log fragment instead of opening a
        // screen.
        m.findViewById<View>(R.id.shortcut_log_tab).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page() is LogFragment)
        // Index 1 of the discover tab shows the harvest stats fragment.
        m.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        ShadowLooper.idleMainLooper()
        assertTrue(page() is HarvestStatsFragment)
    }

    @Test
    fun detailShowsStatsChipsSpeciesChartAndCatches() {
        val d = Robolectric.buildActivity(TripDetailActivity::class.java, TripDetailActivity.intent(app, seed())).setup().get()
        fun text(id: Int, inside: Int = View.NO_ID) =
            (if (inside == View.NO_ID) d.findViewById(id) else d.findViewById<View>(id).findViewById<TextView>(inside)).text.toString()
        // Fish is 3 + 1 = 4. The checks wait for this value because the detail screen fills in
        // after loading.
        TestSupport.waitFor { text(R.id.stat_fish) == "4" }
        assertEquals(listOf("120", "2"), listOf(text(R.id.stat_duration), text(R.id.stat_species)))
        // Each attribute chip shows its value in attr_value. The bite chip formats the score of 4.
        assertEquals(listOf("东湖", "台钓", "红虫", "清晨", d.getString(R.string.trip_bite_star_format, 4)),
            listOf(R.id.chip_spot, R.id.chip_method, R.id.chip_bait, R.id.chip_period, R.id.chip_bite).map { text(it, R.id.attr_value) })
        val chart = d.findViewById<JournalHorizontalBarView>(R.id.species_chart)
        // The chart items pair each species with its fish count, in the order 鲫鱼 then 鲤鱼.
        assertEquals(listOf("鲫鱼" to 3, "鲤鱼" to 1), chart.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(chart))
        assertEquals(2, d.findViewById<LinearLayout>(R.id.catches_list).childCount)
    }

    @Test
    fun deleteAsksThenRemovesTheTripAndItsCatches() {
        val id = seed()
        val d = Robolectric.buildActivity(TripDetailActivity::class.java, TripDetailActivity.intent(app, id)).setup().get()
        d.findViewById<View>(R.id.btn_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Until the dialog is confirmed, the trip is still stored.
        assertNotNull(runBlocking { repo().getTripWithCatches(id) })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { d.isFinishing }
        assertNull(runBlocking { repo().getTripWithCatches(id) })
        // Deleting removes the trip together with its catches.
        assertTrue(runBlocking { repo().allCatches() }.isEmpty())
    }

    @Test
    fun timerStartSavesADraftSurvivesRecreateAndEndOpensTheEditor() {
        // The controller is kept so the activity can be recreated below.
        val c = Robolectric.buildActivity(OutingTimerActivity::class.java, OutingTimerActivity.intent(app)).setup()
        c.get().findViewById<View>(R.id.btn_start).performClick()
        // Start saves a draft and stores its id and start time in JournalPrefs. waitFor polls
        // until the id is set.
        TestSupport.waitFor { JournalPrefs.timerTripId != 0L }
        val tripId = JournalPrefs.timerTripId
        val start = JournalPrefs.timerStartElapsed
        assertEquals("draft", runBlocking { repo().getTripWithCatches(tripId) }!!.trip.status)

        val t = c.recreate().get()
        // The recreated screen keeps the same start time and shows only the end button, because
        // its state comes from JournalPrefs.
        assertEquals(start, JournalPrefs.timerStartElapsed)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.btn_start, R.id.btn_end).map { t.findViewById<View>(it).visibility })
        t.findViewById<View>(R.id.btn_end).performClick()
        TestSupport.waitFor { t.isFinishing }
        // Ending writes a duration of at least 1 minute, even though only moments have passed.
        assertTrue(runBlocking { repo().getTripWithCatches(tripId) }!!.trip.durationMinutes >= 1)
        val next = shadowOf(t).nextStartedActivity
        assertEquals(TripEditorActivity::class.java.name, next.component?.className)
        // The editor opens for the same trip through the trip_id extra.
        assertEquals(tripId, next.getLongExtra("trip_id", 0))
    }

    @Test
    fun endStopsTheTimerWhenItsDraftWasDeleted() {
        val t = Robolectric.buildActivity(OutingTimerActivity::class.java, OutingTimerActivity.intent(app)).setup().get()
        t.findViewById<View>(R.id.btn_start).performClick()
        TestSupport.waitFor { JournalPrefs.timerTripId != 0L }
        // The timer's draft is deleted while the timer is still running.
        runBlocking { repo().deleteTrip(JournalPrefs.timerTripId) }
        t.findViewById<View>(R.id.btn_end).performClick()
        // Ending then resets both timer values to 0 and finishes the screen.
        TestSupport.waitFor { JournalPrefs.timerTripId == 0L && t.isFinishing }
        assertEquals(0L, JournalPrefs.timerStartElapsed)
        val again = Robolectric.buildActivity(OutingTimerActivity::class.java, OutingTimerActivity.intent(app)).setup().get()
        // A new timer screen offers the start button again.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.btn_start).visibility)
    }

    @Test
    fun demoJournalRendersEveryTripOfTheAsset() {
        val a = Robolectric.buildActivity(DemoJournalActivity::class.java).setup().get()
        val body = a.findViewById<TextView>(R.id.body).text.toString()
        val trips = JSONObject(a.assets.open("demo_journal.json").reader().readText()).getJSONArray("trips")
        // Each trip adds exactly one 【 to the body. Counting them only equals the trip count if no
        // other text in the body uses that bracket.
        assertEquals(trips.length(), body.count { it == '【' })
        (0 until trips.length()).map { trips.getJSONObject(it) }
            .forEach { assertTrue(body.contains("【${it.getString("date")}】${it.getString("spot_name")}")) }
    }
}
