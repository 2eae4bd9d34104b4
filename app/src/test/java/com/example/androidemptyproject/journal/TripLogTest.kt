package com.example.androidemptyproject.journal

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.main.HarvestStatsFragment
import com.example.androidemptyproject.ui.main.LogFragment
import com.example.androidemptyproject.ui.main.MainActivity
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 5 and 6: the trip editor and the Log list, and the discover tab around them. */
@RunWith(RobolectricTestRunner::class)
class TripLogTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun openEditor(tripId: Long = 0): TripEditorActivity {
        val intent = TripEditorActivity.intent(RuntimeEnvironment.getApplication(), tripId)
        return Robolectric.buildActivity(TripEditorActivity::class.java, intent).setup().get()
    }

    private fun catchRow(a: TripEditorActivity, i: Int) =
        a.findViewById<LinearLayout>(R.id.catches_container).getChildAt(i)

    private fun fillRow(a: TripEditorActivity, i: Int, species: String, count: String, kg: String = "") {
        val row = catchRow(a, i)
        row.findViewById<EditText>(R.id.species).setText(species)
        row.findViewById<EditText>(R.id.count).setText(count)
        row.findViewById<EditText>(R.id.weight).setText(kg)
    }

    private fun openLog(): MainActivity {
        TestSupport.agreePrivacy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.switchToTab(R.id.tab_discover)
        ShadowLooper.idleMainLooper()
        return main
    }

    @Test
    fun endedTripWithTwoCatchesShowsInLogUnderItsSpot() {
        val editor = openEditor()
        TestSupport.waitFor { editor.findViewById<TabLayout>(R.id.trip_tabs).selectedTabPosition == 1 }
        editor.findViewById<EditText>(R.id.spot_name).setText("东湖北岸")
        editor.findViewById<EditText>(R.id.duration).setText("90")
        fillRow(editor, 0, "鲫鱼", "3", "1.5")
        val add = editor.findViewById<View>(R.id.btn_add_catch)
        add.performClick()
        fillRow(editor, 1, "鲤鱼", "1")
        add.performClick() // a third row left blank
        editor.findViewById<View>(R.id.btn_save_ended).performClick()
        TestSupport.waitFor { editor.isFinishing }

        val trip = runBlocking { TestSupport.repo().getTrips(false) }.single()
        val catches = runBlocking { TestSupport.repo().getTripWithCatches(trip.id) }!!.catches
        assertEquals("ended", trip.status)
        assertEquals(listOf("鲫鱼", "鲤鱼"), catches.map { it.species })

        val main = openLog()
        TestSupport.waitFor { TestSupport.screenText(main).contains("4 尾 · 1.5 kg · 计时 90 分") }
        assertTrue(TestSupport.screenText(main).contains("东湖北岸"))
    }

    @Test
    fun draftShowsUnderDraftFilterOnly() {
        val editor = openEditor()
        TestSupport.waitFor { editor.findViewById<TabLayout>(R.id.trip_tabs).selectedTabPosition == 1 }
        editor.findViewById<EditText>(R.id.spot_name).setText("西溪")
        editor.findViewById<View>(R.id.btn_save_draft).performClick()
        TestSupport.waitFor { editor.isFinishing }

        val main = openLog()
        TestSupport.waitFor { TestSupport.screenText(main).contains("西溪") }
        val filters = main.findViewById<LinearLayout>(R.id.filters)
        fun chip(label: String) = (0 until filters.childCount).map { filters.getChildAt(it) as TextView }
            .first { it.text == label }
        chip("已结束").performClick()
        assertTrue(!TestSupport.screenText(main).contains("西溪"))
        assertTrue(TestSupport.screenText(main).contains(main.getString(R.string.log_list_no_data)))
        chip("草稿").performClick()
        assertTrue(TestSupport.screenText(main).contains("西溪"))
    }

    @Test
    fun editingKeepsIdAndReplacesCatches() {
        val id = runBlocking {
            TestSupport.repo().saveTrip(
                TripEntity(dateMillis = System.currentTimeMillis(), spotNameSnapshot = "南湾", durationMinutes = 30),
                listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 2), CatchEntity(tripId = 0, species = "鳊鱼")),
            )
        }
        val editor = openEditor(id)
        TestSupport.waitFor { editor.findViewById<EditText>(R.id.spot_name).text.toString() == "南湾" }
        assertEquals(2, editor.findViewById<LinearLayout>(R.id.catches_container).childCount)
        editor.findViewById<EditText>(R.id.duration).setText("45")
        fillRow(editor, 1, "", "")
        editor.findViewById<View>(R.id.btn_save_ended).performClick()
        TestSupport.waitFor { editor.isFinishing }

        val trip = runBlocking { TestSupport.repo().getTrips(false) }.single()
        assertEquals(id, trip.id)
        assertEquals(45, trip.durationMinutes)
        assertEquals(listOf("鲫鱼"), runBlocking { TestSupport.repo().allCatches() }.map { it.species })
    }

    @Test
    fun discoverTabShowsLogThenHarvestAndHomeShortcutsReachThem() {
        TestSupport.agreePrivacy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun page() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

        main.findViewById<View>(R.id.shortcut_log).performClick()
        assertEquals(TripEditorActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.findViewById<View>(R.id.shortcut_log_tab).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page() is LogFragment)
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        ShadowLooper.idleMainLooper()
        assertTrue(page() is HarvestStatsFragment)
    }
}
