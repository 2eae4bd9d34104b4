/*
 * Exercises the spot editor and the spot detail screen. The editor is opened through
 * SpotEditorActivity.intent, with id 0 for a new spot or a stored id for editing. On save it trims
 * the name, refuses a blank name with a toast, and finishes once the row is written. The detail
 * screen shows a spot's attributes, stats taken from ended trips only, and a history that also
 * lists drafts. Its trip button opens TripEditorActivity with the spot already chosen. Each result
 * is read back through repo, and tearDown clears the database.
 */
package com.example.androidemptyproject.spot

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.google.android.material.slider.Slider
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpotScreensTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    /**
     * A getter, so every use asks TestSupport for the repository instead of keeping one across
     * database resets.
     */
    private val repo get() = TestSupport.repo()

    /**
     * The default id of 0L opens an empty editor for a new spot; a stored id opens that spot for
     * editing.
     */
    private fun editor(id: Long = 0L) = Robolectric.buildActivity(
        SpotEditorActivity::class.java,
        SpotEditorActivity.intent(RuntimeEnvironment.getApplication(), id),
    ).setup().get()

    @Test
    fun editorRefusesBlankNameAndSavesNewSpot() {
        val activity = editor()
        // Three spaces count as blank, so the editor must trim the name before it checks it.
        activity.findViewById<EditText>(R.id.name).setText("   ")
        activity.findViewById<View>(R.id.btn_save).performClick()
        // waitFor is given a condition that is always true; here it only lets queued work run
        // before the toast and the database are checked.
        TestSupport.waitFor { true }
        assertEquals("请填写钓点名称", ShadowToast.getTextOfLatestToast())
        assertTrue(runBlocking { repo.getSpots() }.isEmpty())

        activity.findViewById<EditText>(R.id.name).setText(" 北湾 ")
        // Passing false as the filter argument sets the text without filtering, so the dropdown
        // stays closed.
        activity.findViewById<AutoCompleteTextView>(R.id.water).setText("水库", false)
        activity.findViewById<EditText>(R.id.depth).setText("3m")
        activity.findViewById<Slider>(R.id.rating_slider).value = 4f
        activity.findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { activity.isFinishing }
        val spot = runBlocking { repo.getSpots() }.single()
        // The name comes back trimmed to 北湾, and the 4f rating is a Float, so toString gives
        // "4.0".
        assertEquals(listOf("北湾", "水库", "3m", "4.0"), listOf(spot.name, spot.waterType, spot.depth, spot.rating.toString()))
    }

    @Test
    fun editorEditKeepsIdAndLoadsFields() {
        // A blank water type and a rating of 0 are values the editor's choices do not offer, so
        // this checks how it maps them.
        val id = runBlocking { repo.saveSpot(SpotEntity(name = "老河口", waterType = "", depth = "2m", rating = 0f)) }
        val activity = editor(id)
        val name = activity.findViewById<EditText>(R.id.name)
        // The fields are filled after an asynchronous load, so the test waits for the stored name
        // before reading the others.
        TestSupport.waitFor { name.text.toString() == "老河口" }
        // A blank water type shows the first entry; a rating of 0 shows as 1.
        assertEquals("江河水系", activity.findViewById<AutoCompleteTextView>(R.id.water).text.toString())
        assertEquals(1f, activity.findViewById<Slider>(R.id.rating_slider).value)
        name.setText("新河口")
        activity.findViewById<View>(R.id.btn_save).performClick()
        TestSupport.waitFor { activity.isFinishing }
        val spot = runBlocking { repo.getSpots() }.single()
        // The same id after saving shows that editing updates the row; single() would fail if an
        // insert had added a second spot.
        assertEquals(id, spot.id)
        // The first water entry shown on load is what gets saved, so the blank water type is
        // replaced by 江河水系.
        assertEquals(listOf("新河口", "江河水系", "2m"), listOf(spot.name, spot.waterType, spot.depth))
    }

    @Test
    fun detailShowsAttributesStatsHistoryAndStartsTrip() {
        val id = runBlocking {
            val id = repo.saveSpot(SpotEntity(name = "东湖", waterType = "湖泊", depth = "3m", bait = "玉米", rating = 4.5f))
            // The ended trip holds 3 + 2 = 5 fish, which is the stat_fish value expected below.
            repo.saveTrip(TripEntity(dateMillis = 2_000_000_000_000, spotId = id), listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 3), CatchEntity(tripId = 0, species = "鲤鱼", count = 2)))
            // A draft dated earlier, with 7 fish: it must appear in the history but stay out of
            // the stats.
            repo.saveTrip(TripEntity(dateMillis = 1_000_000_000_000, spotId = id, status = "draft"), listOf(CatchEntity(tripId = 0, species = "草鱼", count = 7)))
            id
        }
        val activity = Robolectric.buildActivity(
            SpotDetailActivity::class.java,
            SpotDetailActivity.intent(RuntimeEnvironment.getApplication(), id),
        ).setup().get()
        val history = activity.findViewById<LinearLayout>(R.id.history_list)
        // Each start must load once: overlapping loads interleave and duplicate the rows.
        var most = 0
        // Tracks the highest child count seen while waiting for the two history rows.
        TestSupport.waitFor { most = maxOf(most, history.childCount); most >= 2 }
        // Keeps sampling for about 40 × 10 ms more; an overlapping second load would push the
        // count above 2 at some point.
        repeat(40) { Thread.sleep(10); TestSupport.waitFor { true }; most = maxOf(most, history.childCount) }
        // Both the peak and the final count must be 2, one row per trip.
        assertEquals(listOf(2, 2), listOf(most, history.childCount))
        assertEquals("东湖", activity.findViewById<TextView>(R.id.spot_title).text.toString())
        // The subtitle joins the water type with the depth, written as "水深 3m".
        assertEquals("湖泊 · 水深 3m", activity.findViewById<TextView>(R.id.spot_subtitle).text.toString())
        val bait = activity.findViewById<View>(R.id.chip_bait).findViewById<TextView>(R.id.attr_value)
        assertEquals("玉米", bait.text.toString())
        // Drafts show in the history but not in the stats.
        assertEquals("1", activity.findViewById<TextView>(R.id.stat_trips).text.toString())
        assertEquals("5", activity.findViewById<TextView>(R.id.stat_fish).text.toString())
        assertEquals("4.5", activity.findViewById<TextView>(R.id.stat_rating).text.toString())
        val rows = TestSupport.texts(history).joinToString("\n")
        // The ended trip's row joins its species with "、"; the draft's row shows 草稿 and its
        // species 草鱼.
        assertTrue(rows, rows.contains("鲫鱼、鲤鱼") && rows.contains("草稿") && rows.contains("草鱼"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.history_empty).visibility)

        activity.findViewById<View>(R.id.btn_trip).performClick()
        // The intent the trip button launched is reused to build a real TripEditorActivity.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TripEditorActivity::class.java.name, started.component?.className)
        val tripEditor = Robolectric.buildActivity(TripEditorActivity::class.java, started).setup().get()
        val picker = tripEditor.findViewById<TextView>(R.id.spot_picker)
        // The picker showing 东湖 proves the intent carried this spot into the trip editor.
        TestSupport.waitFor { picker.text.toString() == "东湖" }
    }
}
