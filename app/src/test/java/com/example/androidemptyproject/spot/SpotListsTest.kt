/*
 * Checks the two spot lists, SpotListActivity and the SpotFragment page under the discover tab, by
 * running them in Robolectric. Each test first sees the empty panel on an empty database. It then
 * seeds two spots with makeSpots, makes the screen load again and waits for the rows to appear.
 * The totals count ended trips only, so the draft's 7 fish never appear and the expected figures
 * are 2 spots, 1 trip and 5 fish. tearDown resets the database after every test so seeded rows do
 * not carry over.
 */
package com.example.androidemptyproject.spot

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.bait.SpotListActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.main.SpotFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpotListsTest {

    /**
     * makeSpots only adds rows, so without this reset a later test in the class would start with
     * these spots already present.
     */
    @After fun tearDown() = TestSupport.resetDatabase()

    /** Two spots: 东湖 with an ended trip of 5 fish and a draft of 7, then 小河 with nothing. */
    private fun makeSpots() = runBlocking {
        val repo = TestSupport.repo()
        val lake = repo.saveSpot(SpotEntity(name = "东湖", waterType = "湖泊", depth = "3m", bottom = "泥", bait = "玉米", season = "春", note = "早上好", rating = 3.5f))
        // The ended trip holds 2 + 3 = 5 fish, the fish total both list tests expect; the catches
        // are handed to saveTrip together with their trip.
        repo.saveTrip(TripEntity(dateMillis = 2_000_000_000_000, spotId = lake), listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 2), CatchEntity(tripId = 0, species = "鲤鱼", count = 3)))
        // A draft with 7 fish: if drafts were counted the total would read 12 and the trip count
        // 2, so this row guards that exclusion.
        repo.saveTrip(TripEntity(dateMillis = 2_000_000_100_000, spotId = lake, status = "draft"), listOf(CatchEntity(tripId = 0, species = "草鱼", count = 7)))
        repo.saveSpot(SpotEntity(name = "小河"))
    }

    /**
     * Joins every text in the list into one string so the assertions can search across rows with
     * contains.
     */
    private fun listText(list: RecyclerView) = TestSupport.texts(list).joinToString("\n")

    @Test
    fun spotListActivityShowsEmptyThenTotalsRowsAndShare() {
        // setup() runs create, start and resume, so the first load sees an empty database.
        val controller = Robolectric.buildActivity(SpotListActivity::class.java).setup()
        val activity = controller.get()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        // The load completes after setup returns, so the test polls for the empty panel instead of
        // checking it at once.
        TestSupport.waitFor { activity.findViewById<View>(R.id.empty_panel).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list).visibility)
        // The share action is hidden while there is nothing to share.
        assertFalse(toolbar.menu.findItem(R.id.action_share_spots).isVisible)

        makeSpots()
        // The spots were saved after the first load, so the test pauses and resumes the activity
        // to make it read the database again.
        controller.pause().resume()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.visibility == View.VISIBLE && listText(list).contains("小河") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_panel).visibility)
        val header = listOf(R.id.spot_stat_count, R.id.spot_stat_trips, R.id.spot_stat_fish)
            .map { activity.findViewById<TextView>(it).text.toString() }
        // Header cells: 2 spots, 1 ended trip, 5 fish; the draft adds to neither count.
        assertEquals(listOf("2", "1", "5"), header)
        assertEquals("共 2 个钓点，出钓 1 次，渔获 5 尾", activity.findViewById<TextView>(R.id.spot_list_sub).text.toString())
        val rows = listText(list)
        // 东湖's row shows its trip and fish, 小河's row shows 0 trips, and the attribute line joins
        // water type, depth and bottom with " · ".
        assertTrue(rows, rows.contains("出钓 1 次 · 渔获 5 尾") && rows.contains("出钓 0 次") && rows.contains("湖泊 · 水深 3m · 泥"))

        val share = toolbar.menu.findItem(R.id.action_share_spots)
        assertTrue(share.isVisible)
        // Fires the menu item as a tap would; the activity must then start a chooser that wraps a
        // text intent.
        toolbar.menu.performIdentifierAction(R.id.action_share_spots, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text numbers 小河 first and 东湖 second, and labels the bottom and other
        // attributes, unlike the compact row line.
        listOf("我的钓点（共 2 个）", "1. 小河", "2. 东湖", "湖泊 · 水深 3m · 底质 泥", "用饵：玉米", "季节：春", "备注：早上好", "评分：3.5")
            .forEach { assertTrue(text, text.contains(it)) }
    }

    @Test
    fun spotFragmentIsThirdDiscoverPageAndListsSpots() {
        TestSupport.agreePrivacy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Switches to discover, selects the third page (index 2) and waits until SpotFragment
        // holds the container.
        fun openSpots() {
            activity.switchToTab(R.id.tab_discover)
            tabs.getTabAt(2)!!.select()
            TestSupport.waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SpotFragment }
        }
        openSpots()
        TestSupport.waitFor { activity.findViewById<View>(R.id.empty_panel).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.list).visibility)

        makeSpots()
        // Opening the page again after seeding is what makes the fragment load the new spots.
        openSpots()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        TestSupport.waitFor { list.visibility == View.VISIBLE && listText(list).contains("小河") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_panel).visibility)
        val rows = listText(list)
        // 东湖's 3.5 rating is shown as "3.5 分", and 小河, saved without a rating, shows "未评分".
        assertTrue(rows, rows.contains("出钓 1 次 · 渔获 5 尾") && rows.contains("3.5 分") && rows.contains("未评分"))
    }
}
