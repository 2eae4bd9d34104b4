package com.example.androidemptyproject.journal

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.R
import com.example.androidemptyproject.TestSupport
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.journal.JournalHorizontalBarView
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Job 7: the trip detail screen. */
@RunWith(RobolectricTestRunner::class)
class TripDetailTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun seedAndOpen(): Pair<Long, TripDetailActivity> {
        val id = runBlocking {
            TestSupport.repo().saveTrip(
                TripEntity(
                    dateMillis = System.currentTimeMillis(), durationMinutes = 120, spotNameSnapshot = "东湖",
                    method = "台钓", bait = "红虫", timePeriod = "清晨", biteScore = 4,
                ),
                listOf(
                    CatchEntity(tripId = 0, species = "鲫鱼", count = 3, totalWeightKg = 1.2),
                    CatchEntity(tripId = 0, species = "鲤鱼", count = 1, released = true),
                ),
            )
        }
        val intent = TripDetailActivity.intent(RuntimeEnvironment.getApplication(), id)
        val activity = Robolectric.buildActivity(TripDetailActivity::class.java, intent).setup().get()
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.stat_fish).text.toString() == "4" }
        return id to activity
    }

    @Test
    fun showsStatsChipsSpeciesChartAndCatches() {
        val (_, activity) = seedAndOpen()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("120", text(R.id.stat_duration))
        assertEquals("2", text(R.id.stat_species))
        fun chip(id: Int) = activity.findViewById<View>(id).findViewById<TextView>(R.id.attr_value).text.toString()
        assertEquals(listOf("东湖", "台钓", "红虫", "清晨"), listOf(R.id.chip_spot, R.id.chip_method, R.id.chip_bait, R.id.chip_period).map(::chip))
        assertEquals(activity.getString(R.string.trip_bite_star_format, 4), chip(R.id.chip_bite))

        val chart = activity.findViewById<JournalHorizontalBarView>(R.id.species_chart)
        assertEquals(View.VISIBLE, chart.visibility)
        val items = chart.javaClass.getDeclaredField("items").apply { isAccessible = true }.get(chart)
        assertEquals(listOf("鲫鱼" to 3, "鲤鱼" to 1), items)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.catches_list).childCount)
        assertTrue(TestSupport.screenText(activity).contains("鲤鱼"))
    }

    @Test
    fun deleteAsksThenRemovesTripAndCatches() {
        val (id, activity) = seedAndOpen()
        activity.findViewById<View>(R.id.btn_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNotNull(runBlocking { TestSupport.repo().getTripWithCatches(id) })

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { activity.isFinishing }
        assertNull(runBlocking { TestSupport.repo().getTripWithCatches(id) })
        assertTrue(runBlocking { TestSupport.repo().allCatches() }.isEmpty())
    }
}
